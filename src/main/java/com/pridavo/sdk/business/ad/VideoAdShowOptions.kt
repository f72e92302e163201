package com.pridavo.sdk.business.ad

/**
 * Options for showing a video ad: the placement name, the result callback and a flag.
 */
class VideoAdShowOptions(
    val name: String,
    var callBack: AdCallbackFunction,
    val isPreloaded: Boolean = false
)

/** The show payload the SDK sends with each ad show event. */
typealias AdCallback = VideoAdShowOptions

/** Gets the result code, the message and an extra text. */
typealias AdCallbackFunction = (Int, String, String?) -> Unit
