/*
 * A request with an id, a payload and an optional callback that takes a return value, an error
 * text and a result. toCallbackFunction passes the message payload through as the result, while
 * dispatch always passes null.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.GlobalLogger

open class Event<T, R>(val eventId: Int, val payload: T, val callback: ((Int, String, R?) -> Unit)? = null) {
    fun toCallbackFunction(): (CallbackMessage) -> Unit = {
        callback?.invoke(
            it.returnValue, SdkDiagnostics.describeFallback(it.errorCode), it.payloadData as R?
        )
    }
    infix fun dispatch(c: CallbackMessage) {
        // A throw from the callback is logged and reported here, so it never reaches the caller.
        try {
            if (callback != null) {
                callback.invoke(
                    c.returnValue, SdkDiagnostics.describeFallback(c.errorCode), null
                )
            }
        } catch (e: Throwable) {
            GlobalLogger.error(tag = Event::class.simpleName) { "doCallback exception,$c" }
            SdkDiagnostics.reportException(e, log = false)
        }
    }
    override fun toString(): String = "${Event::class.simpleName}=event-${SdkDiagnostics.describeCode(eventId)}"
}
