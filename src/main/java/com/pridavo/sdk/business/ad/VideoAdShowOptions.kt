package com.pridavo.sdk.business.ad

/**
 * Options for showing a video ad: the placement name, the result callback and a flag.
 */
class VideoAdShowOptions(
    val pname: String,
    var callBack: AdCallbackFunction,
    val preloaded: Boolean = false
)
