package com.pridavo.sdk.common

import com.pridavo.sdk.helper.ImageLoader

/**
 * Build-time settings of the SDK. The encoded constants (signingKey, sealedConfig, overrideHost)
 * are empty in this build.
 */
object AppConfig {
    const val sdkName = "stardust"
    const val sdkVersion = "1.0.0"
    const val protocolVersion = "1"
    const val crashProvider = ""
    const val defaultLoaderName = "default"
    const val signingKey = ""
    const val sealedConfig = ""
    val overrideHost: String? = null
    /** Ad ids that count as debug devices. */
    val allowedUuids: Set<String> = emptySet()

    fun isTrackingEnabled(): Boolean = false
    fun getSupportHost(): String = sdkName
    /** The app's privacy and terms addresses: its meta-data stardust_res_PRIVACY_URL and stardust_res_USER_URL ("" when missing). */
    fun getPrivacyUrl(): String? = ImageLoader.readMetaData("stardust_res_PRIVACY_URL")
    fun getTermsUrl(): String? = ImageLoader.readMetaData("stardust_res_USER_URL")
}
