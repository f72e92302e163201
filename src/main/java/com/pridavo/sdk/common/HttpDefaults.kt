package com.pridavo.sdk.common

import java.util.Locale

/**
 * HTTP defaults: the scheme of the SDK's server (a setting) and the request timeout.
 */
object HttpDefaults {
    @Volatile
    var httpScheme = "https"

    fun scheme(): String = httpScheme
    fun defaultTimeoutMs(): Long = 30_000L
}

fun acceptLanguage(): String = Locale.getDefault().toLanguageTag()
