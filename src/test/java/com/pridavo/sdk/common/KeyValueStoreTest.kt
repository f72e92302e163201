package com.pridavo.sdk.common

import android.app.Activity
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.storage.SqliteStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertEquals("12", KeyValueStore("app").decodeString2("level"))
        assertNull(KeyValueStore("dft").decodeString2("level"))
    }

    @Test
    fun storeQueueRunsOnAfterATaskThrows() {
        val queue = ExecutorDispatcher.executorFor()
        val done = CountDownLatch(1)
        queue.post { throw IllegalStateException("task") }
        queue.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun removedKeyLeavesTheRecoveryCopyToo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdContext.initWithActivity(activity)
        val store = KeyValueStore("app")
        store.encodeString("gone", "1", true)
        store.removeKey("gone")
        store.encodeString("mark", "2", true)
        val prefs = activity.getSharedPreferences("fl_app", 0)
        for (i in 0 until 500) if (!prefs.contains("fl_app#mark")) Thread.sleep(10)
        assertEquals("2", prefs.getString("fl_app#mark", null))
        assertFalse(prefs.contains("fl_app#gone"))
    }

    @Test
    fun sqlStoreWritesAheadAndAnswersEachCallOnce() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val answers = mutableListOf<Any?>()
        thread {
            val db = SqliteStorage("kv", listOf("create table t(b text)"))
            db.queryOne("pragma journal_mode", arrayOf()) { answers.add(it?.get("journal_mode")) }
            db.insert("insert into t(b) values(?)", arrayOf("x")) { answers.add(it) }
            db.query("select b from t", arrayOf()) { answers.add(it); throw IllegalStateException("caller") }
        }.join()
        assertEquals(listOf("wal", 1L, listOf(mapOf("b" to "x"))), answers)
    }
}
