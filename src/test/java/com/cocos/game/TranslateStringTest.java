/*
 * Tests the script's translateString bridge call end to end: the SDK sends a translate request to
 * a local server and answers the script with a translate_result message. The first test uses the
 * ServerRule server. The second swaps it for a bare HttpServer on the same port, whose status and
 * body the test changes between calls, to cover a reply without content and an HTTP 500.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.cocos.lib.JsbBridge;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sdkserver.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class TranslateStringTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Returns quietly after at most 400 rounds (about 20 s of real sleep and 80 s of looper time),
     * so a timeout shows up as a failed assertion.
     */
    private void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private List<String> results() {
        return JsbBridge.sent.stream().filter(e -> e[0].equals("translate_result")).map(e -> e[1]).collect(Collectors.toList());
    }

    /** The script's translateString gets the server's translation with code 0; an empty text gets code 1. */
    @Test
    public void translateStringAnswersTheScript() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        JsbBridge.sent.clear();
        JsbBridge.sendToNative("translateString", "{\"text\":\"hello\",\"lang\":\"en\",\"targetLang\":\"ja\"}");
        idleUntil(() -> results().size() == 1);
        JsbBridge.sendToNative("translateString", "{\"text\":\"\",\"lang\":\"en\",\"targetLang\":\"ja\"}");
        idleUntil(() -> results().size() == 2);
        assertEquals(List.of("{\"code\":0,\"newText\":\"[ja] hello\",\"originalText\":\"hello\"}", "{\"code\":1}"), results());
    }

    /** A reply with neither content nor msg gets code 1, and so does a failed one (HTTP 500 with a body), once. */
    @Test
    public void translateStringAnswersAFailedReplyOnce() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        JsbBridge.sent.clear();
        int port = rule.server.port();
        // The stub binds the port just freed, so requests the SDK sends to its configured host
        // reach the stub instead.
        rule.server.stop();
        String hello = "{\"text\":\"hello\",\"lang\":\"en\",\"targetLang\":\"ja\"}";
        // An array, so the handler lambda reads the status and body the test rewrites before the
        // second call.
        String[] reply = {"200", "{\"ret\":0}"};
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            byte[] b = reply[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            JsbBridge.sendToNative("translateString", hello);
            idleUntil(() -> results().size() == 1);
            assertEquals(List.of("{\"code\":1}"), results());
            reply[0] = "500";
            reply[1] = "{\"ret\":0,\"msg\":\"busy\"}";
            JsbBridge.sendToNative("translateString", hello);
            // Waiting for at least two replies and then 200 ms more lets a duplicate third reply
            // arrive, which the two-item assertion would then reject.
            idleUntil(() -> results().size() >= 2);
            Thread.sleep(200);
            assertEquals(List.of("{\"code\":1}", "{\"code\":1}"), results());
        } finally {
            http.stop(0);
        }
    }
}
