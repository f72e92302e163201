package com.pridavo.sdk.common.event

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.atomicfu.AtomicBoolean

/**
 * The observer behind EventBus.registerHandler: it expects num deliveries to its id. The last one
 * is passed with id -1 and removes the handler from the bus.
 */
class FunctionHandler<T>(private val id: Int, fn: (Int, T, EventHandlerContext) -> Unit, private val num: Int) :
    BasicHandler<T>(fn) {
    private val count = AtomicInteger()

    override fun dispatch(eventId: Int, data: T, context: EventHandlerContext) {
        if (count.incrementAndGet() == num) {
            context.eventQueue.removeListeners(id)
            super.dispatch(EventBus.EVENT_ID_NONE, data, context)
        } else {
            super.dispatch(eventId, data, context)
        }
    }
}

/**
 * Runs fn for the first event only, unless fired was set first (a timeout), then leaves the bus.
 */
class OneShotListener(fn: (Int, Any?, EventHandlerContext) -> Unit, private val fired: AtomicBoolean) :
    BasicHandler<Any?>(fn) {
    override fun dispatch(eventId: Int, data: Any?, context: EventHandlerContext) {
        if (fired.compareAndSet(false, true)) {
            context.eventQueue.unregisterObserver(this)
            super.dispatch(eventId, data, context)
        }
    }
}
