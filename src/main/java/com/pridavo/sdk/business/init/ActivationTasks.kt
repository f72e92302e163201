package com.pridavo.sdk.business.init

/**
 * What runs each time the SDK becomes active: the link the app was opened with is picked up.
 */
internal object ActivationTasks {
    fun init() = NativeCheck.runNativeCheck()
}
