/*
 * Holds one process-wide Facebook CallbackManager, created on first request, on which the login
 * and share flows register their callbacks and into which activity results are forwarded.
 */
package com.pridavo.sdk.business.facebook

import com.facebook.CallbackManager
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.common.SdkDiagnostics

object FacebookCallbackManager {
    @Volatile
    private var callbackManager: CallbackManager? = null

    /**
     * Double-checked locking. The volatile field is read without a lock, and only a caller that
     * still sees null inside the lock creates the manager.
     */
    fun getCallbackManager(): CallbackManager {
        if (callbackManager == null) {
            synchronized(this) {
                if (callbackManager == null) {
                    callbackManager = CallbackManager.Factory.create()
                }
            }
        }
        return callbackManager!!
    }

    /**
     * Results that arrive before any manager exists are dropped. Exceptions from the Facebook SDK
     * are reported, not rethrown.
     */
    fun onActivityResult(data: OnActivityResultData) {
        val manager = callbackManager
        if (manager != null) {
            try {
                manager.onActivityResult(data.reqCode, data.respCode, data.intent)
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e)
            }
        }
    }
}
