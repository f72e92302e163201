/*
 * Result of handling an event: its id, a return value, an error code and an optional payload;
 * toString names the id and the code through SdkDiagnostics.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics

data class CallbackMessage(val eventId: Int, val returnValue: Int, val errorCode: Int, val payloadData: Any? = null) {
    override fun toString(): String = "CallbackMessage=event-${SdkDiagnostics.describeCode(eventId)}" +
            ",ret-$returnValue,msg-${SdkDiagnostics.describeFallback(errorCode)}"
}
