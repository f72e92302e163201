/*
 * Holds process-wide hooks that the event code calls for error reporting, for turning codes into
 * text and for debug logging. Each hook sits in an atomic reference, so the setters can be called
 * from any thread. Until a hook is set, each lookup falls back to a default.
 */
package com.pridavo.sdk.common

import com.pridavo.sdk.business.push.PushLogger
import com.pridavo.sdk.common.logger.LogCore
import com.pridavo.sdk.common.logger.LogLevel
import kotlinx.atomicfu.atomic

object SdkDiagnostics {
    /**
     * Calls the installed handler first, then logs at error level unless log is false; handlers
     * pass false when they have already logged the error themselves.
     */
    fun reportException(t: Throwable, log: Boolean = true) {
        exceptionHandler.value?.onException(t)
        if (log) {
            LogCore.log(LogLevel.ERROR, "pushException", t, "")
        }
    }
    /**
     * With no resolver, or one that returns null, the number itself is used, so 42 becomes "42".
     */
    fun describeCode(code: Int): String = codeResolver.value?.invoke(code) ?: code.toString()
    fun setExceptionHandler(handler: ExceptionHandler) {
        exceptionHandler.value = handler
    }
    fun logDebug(msg: String) {
        if (debugEnabled.value) {
            PushLogger.log(msg)
        }
    }
    fun setCodeResolver(fn: (Int) -> String?) {
        codeResolver.value = fn
    }
    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled.value = enabled
    }
    fun isDebugEnabled(): Boolean = debugEnabled.value
    /**
     * With no resolver set, this returns an empty string rather than the number.
     */
    fun describeFallback(code: Int): String = fallbackResolver.value?.invoke(code) ?: ""
    fun setFallbackResolver(fn: (Int) -> String?) {
        fallbackResolver.value = fn
    }
    private val exceptionHandler = atomic<ExceptionHandler?>(null)
    private val codeResolver = atomic<((Int) -> String?)?>(null)
    private val fallbackResolver = atomic<((Int) -> String?)?>(null)
    private val debugEnabled = atomic(false)
}

fun interface ExceptionHandler {
    fun onException(t: Throwable)
}
