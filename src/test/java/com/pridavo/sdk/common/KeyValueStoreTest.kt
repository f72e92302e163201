/*
 * Covers three storage parts: a named KeyValueStore whose value a new instance with the same name
 * reads back, the store's executor queue carrying on after a task throws, and SqliteStorage
 * answering an insert with the new row id.
 */
package com.pridavo.sdk.common

import android.app.Activity
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.storage.SqliteStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    @Test
    fun valueIsReadBackByANewInstanceOfTheSameStoreOnly() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        KeyValueStore("app").encodeString("level", "12")
        assertEquals("12", KeyValueStore("app").decodeString("level"))
        // A store with a different name does not see the key, so the value is kept per store name.
        assertNull(KeyValueStore("dft").decodeString("level"))
    }

    @Test
    fun storeQueueRunsOnAfterATaskThrows() {
        val queue = ExecutorDispatcher.executorFor()
        val done = CountDownLatch(1)
        // The throwing task is queued first; the latch counts down only if the queue still runs
        // the task after it.
        queue.post { throw IllegalStateException("task") }
        queue.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun sqlStoreInsertAnswersTheNewRowId() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val answers = mutableListOf<Any?>()
        // The insert runs on a separate thread, and join waits for it so the answer list is filled
        // before the check.
        thread {
            SqliteStorage("kv", listOf("create table t(b text)")).insert("insert into t(b) values(?)", arrayOf("x")) { answers.add(it) }
        }.join()
        // The first row inserted into a new table gets row id 1.
        assertEquals(listOf<Any?>(1L), answers)
    }
}
