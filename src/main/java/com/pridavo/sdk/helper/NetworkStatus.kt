/*
 * Names the transport of the given activity's active network from the connectivity service's
 * capabilities.
 */
package com.pridavo.sdk.helper

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkStatus {
    /** "wifi", "mobile", "ethernet" or "other"; null when there is no network. */
    fun getNetworkType(activity: Activity): String? {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
        // The checks run in this order, so a network reporting both Wi-Fi and cellular transports
        // is named "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
