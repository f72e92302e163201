/*
 * Runs CrashStart through JUnitCore in a child JVM that uses this JVM's java binary, class path
 * and native library path, and passes the step name and a temporary storage folder as system
 * properties. A step passes only if the child exits with 0; otherwise the child's combined output
 * becomes the failure message. The crash test runs its two steps in order over one folder, so the
 * restart sees what the crash step left.
 */
package com.valrorel.nativecrashcatching;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A crash ends the process, so each start of the app runs in a process of its own (CrashStart). */
public class CrashCatchingTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private void start(String step) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Dcrash.storage=" + storage.getRoot(), "-Dcrash.step=" + step,
                "org.junit.runner.JUnitCore", CrashStart.class.getName()).redirectErrorStream(true).start();
        // Reads all output before waitFor so a full output pipe cannot block the child from
        // exiting.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    @Test
    public void initTakesOverUncaughtExceptions() throws Exception {
        start("init");
    }

    @Test
    public void crashIsRecordedThenReadReportedAndDeletedAtTheNextStart() throws Exception {
        start("crash");
        start("restart");
    }
}
