package com.pridavo.sdk.business.init

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridavo.sdk.common.ExceptionHandler

/**
 * Once the SDK is active, the exceptions it reports go to Crashlytics as non-fatal ones.
 */
internal class ActivityChangeHandler : ExceptionHandler {
    override fun onException(t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
    }
}
