/*
 * Boots AppActivity under Robolectric against the local server from ServerRule, then drives the
 * script bridge. initNativeInfo must produce exactly one sdk_inited reply carrying code 0, and the
 * server must log a start event. A later initSDK must add no second reply. JsbBridge.sent is
 * cleared after setup, so only replies to these calls are counted.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.cocos.lib.JsbBridge;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sdkserver.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private long sent(String name) {
        return JsbBridge.sent.stream().filter(e -> e[0].equals(name)).count();
    }

    /** The app starts, initNativeInfo starts the SDK's init against the server, and a second initSDK does nothing. */
    @Test
    public void initNativeInfoInitsTheSdkOnce() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        JsbBridge.sent.clear();
        JsbBridge.sendToNative("initNativeInfo", "");
        // Polls up to 300 rounds of 50 ms real sleep plus 100 ms of looper time, about 15 s of
        // wall time, for the background init to post its reply.
        for (int i = 0; i < 300 && sent("sdk_inited") == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, sent("sdk_inited"));
        assertTrue(JsbBridge.sent.stream().anyMatch(e -> e[0].equals("sdk_inited") && e[1].contains("\"code\":0")));
        assertTrue(rule.server.events().stream().anyMatch(e -> e.toString().contains("start")));

        JsbBridge.sendToNative("initSDK", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, sent("sdk_inited"));
    }
}
