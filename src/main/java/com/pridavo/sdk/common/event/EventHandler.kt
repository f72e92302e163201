/*
 * Runs one event at a time. dispatch marks the handler busy, remembers the event's callback and
 * calls func; handleMessage later hands the result to that callback, clears the busy flag and
 * returns the next queued event. If func throws, the failure becomes an error message sent through
 * the bus.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger

open class EventHandler<T>(handlerKey: Int, func: (Int, T, EventHandlerContext) -> Unit,val handlerId: Int? = null) :
    AbstractHandler<T, Event<*, *>>(handlerKey, func) {
    /**
     * True from dispatch until handleMessage; while it is set, processQueue leaves queued events
     * waiting.
     */
    var handling = false
        private set

    private var pendingCallback: ((CallbackMessage) -> Unit)? = null

    open fun handleMessage(c: CallbackMessage, l: EventBus): Event<*, *>? {
        // 使用从 dispatch 时存储的 pendingCallback，确保使用的是分发时的回调
        notifyCallback(pendingCallback, handling, c, l)
        handling = false
        pendingCallback = null
        // The caller receives the next queued event to dispatch; handleMessage does not dispatch
        // it.
        return if (pendingQueue.isNotEmpty()) pendingQueue.removeFirst() else null
    }

    override fun dispatch(data: Event<*, *>, context: EventHandlerContext) {
        handling = true
        // 在分发时保存当前事件的回调
        pendingCallback = data.toCallbackFunction()
        try {
            func(data.eventId, data.payload as T, context)
        } catch (e: Throwable) {
            logger.error(e) { "handle exception,$data" }
            SdkDiagnostics.reportException(e, log = false)
            if (e is EventException) {
                // Return value 0 with the exception's code, so EventException(5) yields
                // CallbackMessage(id, 0, 5); any other throw uses code -1.
                context.eventQueue.handleCallback(CallbackMessage(data.eventId, 0, e.code))
            } else {
                context.eventQueue.handleCallback(CallbackMessage(data.eventId, 0, -1))
            }
        }
    }

    override fun processQueue(context: EventHandlerContext) {
        // removeFirst throws on an empty queue, so the queue must hold an item when this is
        // called.
        if (!handling) dispatch(pendingQueue.removeFirst(), context)
    }

    fun notifyCallback(callback: ((CallbackMessage) -> Unit)?, inFlight: Boolean, c: CallbackMessage, l: EventBus) {
        if (callback != null) {
            // While the event is in flight, the callback is posted to the main executor; otherwise
            // it runs at once on the calling thread.
            if (inFlight) {
                ExecutorDispatcher.postOnMain {
                    try {
                        logger.debug { "callback1 - $c" }
                        callback.invoke(c)
                    } catch (e: Throwable) {
                        logger.error(e) { "callback fail,$c" }
                        SdkDiagnostics.reportException(e, log = false)
                    }
                }
            } else {
                try {
                    logger.debug { "callback2 - $c" }
                    callback.invoke(c)
                } catch (e: Throwable) {
                    logger.error(e) { "callback fail,$c" }
                    SdkDiagnostics.reportException(e, log = false)
                }
            }
        } else {
            logger.debug { "no callback,$c" }
        }
    }

    companion object {
        private val logger = ClassLogger(EventHandler::class)
    }
}
