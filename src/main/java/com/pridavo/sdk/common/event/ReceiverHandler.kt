package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.Logger2

open class ReceiverHandler<T>(id: Int, func: (Int, T, HandlerContext) -> Unit) : AbstractHandler<Int, T>(id, func) {

    companion object {
        private val logger = Logger2(ReceiverHandler::class)

        fun doHandleErrorMessage(data: Pair<Int, Any?>) = "doHandle exception,event=" + SdkDiagnostics.describeCode(data.first)
    }

    /**
     * Takes the head as the current event. handleAndDrain then replays the rest of the queue.
     */
    override fun processQueue(context: HandlerContext) {
        handleAndDrain(queue.removeFirst() as Pair<Int, Any?>, context)
    }

    override fun handleRaw(data: Any?, context: HandlerContext) {
        handleAndDrain(data as Pair<Int, Any?>, context)
    }
    /**
     * The new event runs before the backlog. handleEvent never throws, so the loop always finishes
     * and clear() always runs.
     */
    open fun handleAndDrain(data: Pair<Int, Any?>, context: HandlerContext) {
        handleEvent(data, context)
        if (queue.isEmpty()) {
            return
        }
        // replay the events queued while the watched states were not ready
        for (it in queue) {
            handleEvent(it as Pair<Int, Any?>, context)
        }
        queue.clear()
    }


    open fun handleEvent(data: Pair<Int, Any?>, context: HandlerContext) {
        try {
            // A payload that is not a T, or a failing func, is logged and reported here instead of
            // stopping later events.
            func(data.first, data.second as T, context)
        } catch (t: Throwable) {
            logger.error(t) { doHandleErrorMessage(data) }
            SdkDiagnostics.reportException(t, false)
        }
    }
}
