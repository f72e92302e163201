package com.pridavo.sdk.business

/**
 * The grantResult entries line up by index with the permissions entries.
 */
data class OnRequestPermissionResultData(
    val reqCode: Int,
    val permissions: Array<String>,
    val grantResult: IntArray
)
