package com.pridavo.sdk.business.init

import com.pridavo.sdk.common.AdContext

/**
 * Keeps the link the app was opened with (the current activity's intent data) until it is read
 * once.
 */
internal object NativeCheck {
    @Volatile
    private var pendingUri: Any? = null

    fun runNativeCheck() {
        pendingUri = AdContext.currentActivity()?.intent?.data
    }

    fun takePendingUri(): Any? = pendingUri.also { pendingUri = null }
}
