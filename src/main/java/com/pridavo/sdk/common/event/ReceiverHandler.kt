/*
 * Runs a receiver's function for each event pair, catching its failures, and replays queued events
 * right after a live one.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.ClassLogger

open class ReceiverHandler<T>(id: Int, func: (Int, T, EventHandlerContext) -> Unit) : AbstractHandler<T, Pair<Int, Any?>>(id, func) {

    companion object {
        private val logger = ClassLogger(ReceiverHandler::class)

        fun doHandleErrorMessage(data: Pair<Int, Any?>) = "doHandle exception,event=" + SdkDiagnostics.describeCode(data.first)
    }

    /**
     * Expects a non-empty queue, since removeFirst throws when it is empty. The first queued event
     * is taken out, and handleAndDrain replays the rest after it.
     */
    override fun processQueue(context: EventHandlerContext) {
        handleAndDrain(pendingQueue.removeFirst(), context)
    }

    override fun dispatch(data: Pair<Int, Any?>, context: EventHandlerContext) {
        handleAndDrain(data, context)
    }
    /**
     * The current event runs before queued ones. With A and B queued, handling C runs C, then A,
     * then B, and then empties the queue.
     */
    open fun handleAndDrain(data: Pair<Int, Any?>, context: EventHandlerContext) {
        handleEvent(data, context)
        if (pendingQueue.isEmpty()) {
            return
        }
        // replay the events queued while the watched states were not ready
        for (it in pendingQueue) {
            handleEvent(it, context)
        }
        pendingQueue.clear()
    }


    /**
     * Any Throwable from func is logged and reported but not rethrown, so one failing event does
     * not stop the replay loop.
     */
    open fun handleEvent(data: Pair<Int, Any?>, context: EventHandlerContext) {
        try {
            func(data.first, data.second as T, context)
        } catch (t: Throwable) {
            logger.error(t) { doHandleErrorMessage(data) }
            SdkDiagnostics.reportException(t, false)
        }
    }
}
