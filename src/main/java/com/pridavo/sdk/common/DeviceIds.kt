/*
 * Platform names and the Android ID, which is empty when none is given. Reading the ID needs a
 * current activity.
 */
package com.pridavo.sdk.common

import android.annotation.SuppressLint
import android.provider.Settings

object DeviceIds {
    const val platform = "android"
    const val osName = "android"

    @SuppressLint("HardwareIds")
    fun deviceId(): String =
        Settings.Secure.getString(AdContext.activity!!.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
