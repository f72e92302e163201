/*
 * Tests down-message handling. The first test delivers two Firebase data messages and expects
 * exactly one down event at the server, with the versioned payload and its version stored under
 * the event name. The second drives a DownEventHandler directly. It checks that a resolved version
 * is kept, and that when two stores are made while holding the handler's lock, only the later data
 * is applied.
 */
package com.pridavo.sdk.business.down

import android.app.Activity
import com.google.firebase.messaging.FirebaseMessaging
import com.pridavo.sdk.business.push.PushService
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.storage.KeyValueStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class DownEventTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun dataMessageIsReportedAndReachesItsHandler() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        KeyValueStore.init()
        PushService.start()

        // A message without a version is dropped; a whole one is reported and handled.
        FirebaseMessaging.getInstance().deliver(mapOf("_e" to "seg", "_d" to "{\"g\":1}"))
        FirebaseMessaging.getInstance().deliver(mapOf("_e" to "seg", "_d" to "{\"g\":2}", "_v" to "3"))

        val store = KeyValueStore.getInstance()
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds for both the server event and the stored version, since
        // delivery is handled off the test thread.
        while ((rule.server.events().isEmpty() || store.decodeString("down_v_seg") == null) && System.currentTimeMillis() < end) Thread.sleep(20)
        // single() fails if the unversioned message was reported as well.
        val down = rule.server.events().single()
        assertEquals("down", down.getString("event"))
        assertEquals("seg", down.getJSONObject("data").getString("e"))
        assertEquals("{\"g\":2}", store.decodeString("seg"))
        assertEquals("3", store.decodeString("down_v_seg"))
    }

    @Test
    fun aResolvedVersionIsAppliedAndTwoQuickStoresFlushOnce() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val seen = LinkedBlockingQueue<String>()
        var later = true
        val handler = object : DownEventHandler("t") {
            // Records each payload it is handed and returns the current value of later.
            override fun handleData(data: String) = later.also { seen.add(data) }
        }
        handler.storeData("1", "a")
        assertEquals("a", seen.poll(10, SECONDS))
        handler.resolve(true)
        assertEquals("1", handler.versionRef.value)
        // both stores land before the queue runs: the newer is applied, the second flush finds none
        later = false
        // Both stores are made while holding the handler's lock, so the second replaces the first
        // before any flush can apply it.
        synchronized(handler) { handler.storeData("2", "b"); handler.storeData("3", "c") }
        assertEquals("c", seen.poll(10, SECONDS))
        val queueRuns = CountDownLatch(1)
        // This task runs after the earlier queued work. Once it counts down, an empty seen means
        // the second flush applied nothing.
        DownEventHandler.executor.post { queueRuns.countDown() }
        assertTrue(queueRuns.await(10, SECONDS))
        assertTrue(seen.isEmpty())
    }
}
