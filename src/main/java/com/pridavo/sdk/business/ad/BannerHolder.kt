package com.pridavo.sdk.business.ad

/** The one banner container, made when first used (it reads the screen size then). */
object BannerHolder {
    val bannerContainer: BannerContainer by lazy { object : BannerContainer() {} }
}
