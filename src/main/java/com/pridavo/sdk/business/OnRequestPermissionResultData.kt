package com.pridavo.sdk.business

/**
 * The grantResult entries line up by index with the permisions entries.
 */
data class OnRequestPermissionResultData(
    val reqCode: Int,
    val permisions: Array<String>,
    val grantResult: IntArray
)
