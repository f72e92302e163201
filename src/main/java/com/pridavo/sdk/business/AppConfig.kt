package com.pridavo.sdk.business

/**
 * The app's manifest settings, read by AppConfigLoader.loadAppConfig.
 */
class AppConfig(
    val appId: String,
    val appKeyEncoded: String,
    val apiKey: String,
    val autoStart: Boolean,
    val bannerId: String,
    val appOpenId: String,
    val rewardedId: String,
    val interId: String
)
