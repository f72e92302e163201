/*
 * Exception with an error code; its message puts the code's fallback text first, then the given
 * message, or "exception" when there is none.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics

class EventException(val code: Int, message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {
    constructor(code: Int, e: Throwable?) : this(code, null, e)

    override val message: String
        get() = "${SdkDiagnostics.describeFallback(code)},${super.message ?: "exception"}"
}
