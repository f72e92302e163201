/*
 * Drives the game activity under Robolectric against the server rule: a device id is set, the
 * activity starts, initNativeInfo goes through the bridge, the guest login is tapped in the login
 * dialog, then three commitUserInfo calls are sent. The helpers poll the bridge's outgoing
 * messages and the server's recorded events while advancing the main looper, so asynchronous
 * requests have time to land before the assertions.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import com.cocos.lib.JsbBridge;
import com.pridavo.sdk.Stardust_DataGetUser;
import com.pridavo.sdk.Stardust_SDK;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sdkserver.ServerRule;

// Its own sandbox (a config of its own), as a new process: the SDK's objects keep the state other
// tests leave, a login they left waiting included.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cocos.lib")
public class CommitUserInfoTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * True when a message of that name went out through the bridge and its payload contains the
     * given text.
     */
    private boolean sent(String name, String part) {
        return JsbBridge.sent.stream().anyMatch(e -> e[0].equals(name) && e[1] != null && e[1].contains(part));
    }

    private void idleUntil(BooleanSupplier done) throws Exception {
        // At most 400 rounds of a 50 ms sleep plus 200 ms of looper time, so a condition that
        // never holds ends the wait after about 20 s of wall clock; the method returns without
        // error and the assertions after it report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private List<String> events() {
        return rule.server.events().stream().map(e -> e.optString("event")).collect(Collectors.toList());
    }

    private int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    /** After a guest login, EnterGameSuc and RoleInfo send their events and getUser holds the role; a RoleInfo missing a key sends nothing. */
    @Test
    public void roleEventsReachTheServerAndGetUserHoldsTheRole() throws Exception {
        // Sets ANDROID_ID before the activity is built, so a device id is there from the SDK's
        // first use.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.buildActivity(AppActivity.class).setup();
        // Drops messages from activity setup so sent() only sees replies to the calls made here.
        JsbBridge.sent.clear();
        // initNativeInfo inits the SDK, then opens the login; the guest logs in.
        JsbBridge.sendToNative("initNativeInfo", "");
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Each round, while the dialog with the guest button is showing, the checkbox is
            // ticked before the button is clicked; rounds repeat until an sdk_login message
            // carrying code 0 has gone out.
            if (d != null && d.isShowing() && d.findViewById(id("btn_yingxiongmaoxiantuan_login_guest")) != null) {
                ((CheckBox) d.findViewById(id("cb_yingxiongmaoxiantuan_login_dialog_checkbox"))).setChecked(true);
                d.findViewById(id("btn_yingxiongmaoxiantuan_login_guest")).performClick();
            }
            return sent("sdk_login", "\"code\":0");
        });

        JsbBridge.sendToNative("commitUserInfo", "{\"actionType\":\"EnterGameSuc\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"zoneId\":\"z9\",\"roleLevel\":\"12\"}");
        // This RoleInfo lacks the race key, so it is expected to send nothing; the Role_info count
        // of 1 below depends on that.
        JsbBridge.sendToNative("commitUserInfo", "{\"actionType\":\"RoleInfo\",\"camp\":\"red\",\"vocationName\":\"mage\"}");
        JsbBridge.sendToNative("commitUserInfo", "{\"actionType\":\"RoleInfo\",\"camp\":\"red\",\"race\":\"elf\",\"vocationName\":\"mage\"}");
        idleUntil(() -> events().contains("role") && events().contains("Role_info") && events().contains("login_data"));

        JSONObject role = rule.server.events().stream().filter(e -> e.optString("event").equals("role")).findFirst().get().getJSONObject("data");
        // The role event's data carries the EnterGameSuc fields under short keys in this order:
        // roleId as rid, roleName as rnm, zoneId as sid, roleLevel as rlv.
        assertEquals("{\"rid\":\"r1\",\"rnm\":\"Hero\",\"sid\":\"z9\",\"rlv\":\"12\"}", role.toString());
        // One initiate event shows the SDK was set up only once across initNativeInfo and the
        // login.
        assertEquals(1, events().stream().filter("initiate"::equals).count());
        assertEquals(1, events().stream().filter("Role_info"::equals).count());
        // getUser equals a user built from the name, level and zone sent with EnterGameSuc, with
        // empty strings in the other two positions.
        assertEquals(new Stardust_DataGetUser("Hero", "", "12", "z9", ""), Stardust_SDK.getUser());
    }
}
