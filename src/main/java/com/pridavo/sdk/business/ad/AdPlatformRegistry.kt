package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.ad1.max.MaxAppOpenPlatform
import com.pridavo.sdk.business.ad1.max.MaxPlatform

/** The ad platforms the SDK serves from, and the loader of its app-open ads. */
object AdPlatformRegistry {
    val platforms: List<AdPlatform> by lazy { listOf(MaxPlatform) }

    val appOpenLoader: AdLoader get() = MaxAppOpenPlatform.instance
}
