/*
 * Runs one step of a crash round trip, chosen by the crash.step property, while ServerRule's SDK
 * server collects reports. The init step checks rejected, accepted and repeated inits, the
 * installed handler and the activity list. The crash step throws on a new thread after die() and
 * expects the process to end. The restart step waits for both crash reports, then checks their
 * text and that the record files are gone.
 */
package com.valrorel.nativecrashcatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.cocos.game.AppActivity;
import com.cocos.lib.JsbBridge;

import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching;
import com.valrorel.nativecrashcatching.flowcrash.NativeCrashCatching;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import sdkserver.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * One start of the app in its own process (run by CrashCatchingTest, not by surefire): inits the
 * crash library on the storage folder "crash.storage" (at "restart" the SDK's start-up does), then does the
 * step "crash.step".
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cocos.lib")
public class CrashStart {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Returns the msg of the first received event with this name, or null while none has arrived;
     * the wait loop in the restart step polls for that null to go away.
     */
    private String reported(String event) {
        return rule.server.events().stream().filter(e -> e.optString("event").equals(event))
                .map(e -> e.optJSONObject("data").optString("msg")).findFirst().orElse(null);
    }

    @Test
    public void start() throws Exception {
        // Set before any library call, so the records written in one step's process land in the
        // folder that the next process reads.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("crash.storage")));
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getPackageName();
        // A one-slot array that the init callbacks write into; each assert right after an init
        // relies on the callback having run before init returned.
        String[] result = new String[1];
        if (System.getProperty("crash.step").equals("init")) {
            // a call with an empty appId fails and leaves the library free for a corrected one
            FlowCrashLib.getInstance().init(context, CrashInitData.getInstance().setAppId("").setBis("hwapp")
                    .setDoMain("http://127.0.0.1"), (code, msg) -> result[0] = code + " " + msg);
            assertEquals("0 初始化失败:appId is Empty", result[0]);
        }
        if (!System.getProperty("crash.step").equals("restart")) {
            FlowCrashLib.getInstance().init(context, CrashInitData.getInstance().setAppId(appId).setBis("hwapp")
                    .setDoMain("http://127.0.0.1"), (code, msg) -> result[0] = code + " " + msg);
            assertEquals("1 初始化成功", result[0]);
        }
        switch (System.getProperty("crash.step")) {
            case "init":
                // A successful init makes the library's Java handler the thread default, and it
                // must be this same singleton object.
                assertSame(JavaCrashCatching.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
                FlowCrashLib.getInstance().init(context, CrashInitData.getInstance().setAppId(appId).setBis("hwapp")
                        .setDoMain("http://127.0.0.1"), (code, msg) -> result[0] = code + " " + msg);
                assertEquals("0 请勿重复初始化", result[0]);
                // a destroyed activity is no longer kept for the crash exit
                Robolectric.buildActivity(android.app.Activity.class).setup().destroy();
                java.lang.reflect.Field activities = JavaCrashCatching.class.getDeclaredField("activityList");
                activities.setAccessible(true);
                assertEquals(0, ((java.util.List<?>) activities.get(JavaCrashCatching.getInstance())).size());
                break;
            case "crash":
                // The restart step expects a crash_c report as well as a crash_java one, so this
                // step is where both records must be written; die() comes before the thread's
                // throw.
                NativeCrashCatching.getInstance().die();
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException("test crash");
                });
                thread.start();
                thread.join();
                // Reached only if the uncaught exception let join() return, meaning the installed
                // handler did not end the process.
                fail("the crash did not end the process");
                break;
            case "restart":
                // the SDK's start-up inits the library, which reads the records; the SDK reports them and deletes them
                Robolectric.buildActivity(AppActivity.class).setup();
                JsbBridge.sendToNative("initNativeInfo", "");
                // Up to 400 rounds, each sleeping 50 ms of real time and advancing the main looper
                // by 200 ms: at most about 20 s of waiting and 80 s of looper time.
                for (int i = 0; i < 400 && (reported("crash_java") == null || reported("crash_c") == null); i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                }
                String java = reported("crash_java"), c = reported("crash_c");
                // With (?s) the dot also matches newlines, so the record may span lines between
                // its markers; it must hold the exception text and the init data with this appId
                // and bis.
                assertTrue(java, java.matches("(?s)\\[@#\\$---\nTime:.*IllegalStateException: test crash.*"
                        + "\\{\"appId\":\"" + appId + "\",\"bis\":\"hwapp\".*---@#\\$\n]"));
                assertTrue(c, c.matches("(?s)\\[@#\\$---\n.*native crash.*---@#\\$\n]"));
                File folder = new File(SDCardUtil.getInstance().getAppPath(context));
                assertFalse(new File(folder, "java_" + appId + ".log").exists());
                assertFalse(new File(folder, "native_" + appId + ".log").exists());
                break;
        }
    }
}
