package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.cocos.lib.JsbBridge;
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
}
