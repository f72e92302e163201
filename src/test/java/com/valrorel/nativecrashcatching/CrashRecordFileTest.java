/*
 * Writes one crash record twice in append mode, then checks that it reads back as both writes
 * joined in order. It also checks that deleting it reports true and removes the file, and that
 * reading the missing file then gives an empty string.
 */
package com.valrorel.nativecrashcatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashRecordFileTest {

    @Test
    public void recordIsAppendedReadAndDeletedUnderTheAppFolder() {
        Context context = RuntimeEnvironment.getApplication();
        SDCardUtil util = SDCardUtil.getInstance();
        util.writerCrashContent(context, "java_1.log", "first\n", true);
        util.writerCrashContent(context, "java_1.log", "second\n", true);

        // The path the test expects writerCrashContent to have used: the record's name inside
        // getAppPath's folder.
        File record = new File(util.getAppPath(context), "java_1.log");
        assertEquals("first\nsecond\n", util.getCrashContent(record));
        assertTrue(util.delCrashFile(record));
        assertFalse(record.exists());
        assertEquals("", util.getCrashContent(record));
    }
}
