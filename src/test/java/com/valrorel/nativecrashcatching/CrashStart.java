package com.valrorel.nativecrashcatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching;
import com.valrorel.nativecrashcatching.flowcrash.NativeCrashCatching;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * One start of the app in its own process (run by CrashCatchingTest, not by surefire): inits the
 * crash library on the storage folder "crash.storage", then does the step "crash.step".
 */
@RunWith(RobolectricTestRunner.class)
public class CrashStart {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("crash.storage")));
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getPackageName();
        String[] result = new String[3];
        FlowCrashLib.getInstance().init(context, CrashInitData.getInstance().setAppId(appId).setBis("hwapp")
                .setDoMain("http://127.0.0.1"), (code, msg) -> result[0] = code + " " + msg);
        assertEquals("1 初始化成功", result[0]);
        switch (System.getProperty("crash.step")) {
            case "init":
                assertSame(JavaCrashCatching.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
                FlowCrashLib.getInstance().init(context, CrashInitData.getInstance().setAppId(appId).setBis("hwapp")
                        .setDoMain("http://127.0.0.1"), (code, msg) -> result[0] = code + " " + msg);
                assertEquals("0 请勿重复初始化", result[0]);
                break;
            case "crash":
                NativeCrashCatching.getInstance().die();
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException("test crash");
                });
                thread.start();
                thread.join();
                fail("the crash did not end the process");
                break;
            case "restart":
                FlowCrashLib.getInstance().getErrStack(appId, (code, java, c) -> {
                    result[1] = code + " " + java;
                    result[2] = c;
                });
                assertTrue(result[1], result[1].matches("(?s)1 \\[@#\\$---\nTime:.*IllegalStateException: test crash.*"
                        + "\\{\"appId\":\"" + appId + "\",\"bis\":\"hwapp\".*---@#\\$\n]"));
                assertTrue(result[2], result[2].matches("(?s)\\[@#\\$---\n.*native crash.*---@#\\$\n]"));
                FlowCrashLib.getInstance().delErrStack(appId);
                File folder = new File(SDCardUtil.getInstance().getAppPath(context));
                assertFalse(new File(folder, "java_" + appId + ".log").exists());
                assertFalse(new File(folder, "native_" + appId + ".log").exists());
                break;
        }
    }
}
