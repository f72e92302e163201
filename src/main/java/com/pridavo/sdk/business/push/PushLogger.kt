/*
 * Writes debug messages to Android's log under the PushLogger tag.
 */
package com.pridavo.sdk.business.push

import android.util.Log

object PushLogger {
    fun log(msg: String) {
        Log.d("PushLogger", msg)
    }
}
