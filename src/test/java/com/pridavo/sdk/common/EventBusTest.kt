/*
 * Checks the SDK event bus end to end. request starts the bus with a source holding the echo
 * handler for 7001 and the failing handler for 7002, posts "ping" with a reply callback, and polls
 * the main looper up to 1000 times at 10 ms steps until the reply comes. The reply records the
 * result code, the data and whether the callback ran on the main thread.
 */
package com.pridavo.sdk.common

import android.os.Looper
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val echo = EventHandler<String>(7001, { code, data, _ ->
        // the reply comes from another thread, as the SDK's HTTP replies do
        ExecutorDispatcher.executeOnPool { postEvent(code, 1, 0, "$data!") }
    })
    /**
     * Throws inside the handler; the test expects the caller to receive code 0 with null data on
     * the main thread instead of the exception escaping.
     */
    private val failing = EventHandler<String>(7002, { _, _, _ -> throw IllegalStateException("boom") })

    private fun request(code: Int): List<Any?> {
        // The bus is started again on every request, each time with the same two handlers.
        getBus().start(object : EventSource {
            override val handlers: List<AbstractHandler<*, *>> = listOf(echo, failing)
        })
        var reply: List<Any?>? = null
        postEvent(code, "ping") { ret: Int, _: String, data: String? ->
            reply = listOf(ret, data, Looper.myLooper() == Looper.getMainLooper())
        }
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            reply?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no reply")
    }

    @Test
    fun requestReachesItsHandlerAndTheReplyComesBackOnTheMainThread() {
        assertEquals(listOf(1, "ping!", true), request(7001))
    }

    @Test
    fun handlerThatThrowsAnswersWithFailure() {
        assertEquals(listOf(0, null, true), request(7002))
    }
}
