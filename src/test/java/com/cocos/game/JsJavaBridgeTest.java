/*
 * Checks the script-to-native path: after the activity is set up, an initNativeInfo call through
 * the bridge must produce a native_inited message whose JSON carries the app's channel, ids,
 * flags, version and package name. The lookup runs without idling the looper, so the reply has to
 * be sent during the call itself.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import com.cocos.lib.JsbBridge;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sdkserver.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class JsJavaBridgeTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /** The script's initNativeInfo reaches PlatformSDK through the bridge and native_inited goes back with the app's resource values. */
    @Test
    public void scriptCallComesBackAsEvent() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Drops messages from activity setup so the lookup finds the reply to this call.
        JsbBridge.sent.clear();
        JsbBridge.sendToNative("initNativeInfo", "");
        // findFirst().get() throws when no native_inited was sent, which fails the test.
        String[] e = JsbBridge.sent.stream().filter(s -> s[0].equals("native_inited")).findFirst().get();
        JSONObject info = new JSONObject(e[1]);
        assertEquals("gp", info.getString("channel"));
        assertEquals("1", info.getString("group"));
        assertEquals("1", info.getString("pid"));
        assertEquals("0", info.getString("flag"));
        assertEquals("0", info.getString("isDebug"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("com.tortetec.gp", info.getString("packageName"));
    }
}
