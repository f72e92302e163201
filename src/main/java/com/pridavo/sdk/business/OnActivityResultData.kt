/*
 * Bundles an activity result's request code, result code and optional Intent into one value.
 */
package com.pridavo.sdk.business

import android.content.Intent

data class OnActivityResultData(
    val reqCode: Int,
    val respCode: Int,
    val intent: Intent?
)
