/*
 * Listener that forwards an event id and its data to func. listenEvents records which ids it
 * wants, and dispatch keeps any throw from reaching the caller.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.ClassLogger

open class BasicHandler<T>(val func: (Int, T, EventHandlerContext) -> Unit) {
    var listenedEvents: MutableSet<Int> = LinkedHashSet()

    fun listenEvents(vararg e: Int): BasicHandler<T> {
        for (i in e) {
            listenedEvents.add(i)
        }
        return this
    }

    open fun dispatch(eventId: Int, data: T, context: EventHandlerContext) {
        try {
            func(eventId, data, context)
        } catch (e: Throwable) {
            logger.error(e) { "handle exception,event=${SdkDiagnostics.describeCode(eventId)}" }
            SdkDiagnostics.reportException(e, log = false)
        }
    }

    companion object {
        private val logger = ClassLogger(BasicHandler::class)
    }
}
