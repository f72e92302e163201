/*
 * Provides random alphanumeric strings, first-letter capitalization, a shared lenient Json
 * instance and key-based deciphering.
 */
package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.AppConfig
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.serialization.json.Json

private const val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * 生成随机字符串
 */
internal fun Int.randomString(): String {
    // The receiver is the length: 0 gives an empty string, and a negative value makes
    // StringBuilder throw.
    val sb = StringBuilder(this)
    // A secure source, not the time, so strings made in the same millisecond differ.
    val random = SecureRandom().asKotlinRandom()
    repeat(this) {
        // Each character is drawn uniformly from the 62-character alphabet.
        val index = random.nextInt(alphabet.length)
        sb.append(alphabet[index])
    }
    return sb.toString()
}

/**
 * 首字母大写
 */
internal fun String.capitalize() = replaceFirstChar {
    // "éa" becomes "Éa", and an empty string is returned unchanged.
    if (it.isLowerCase()) it.titlecase() else it.toString()
}

private val lazyJson = lazy {
    // Built on the first getJson() call. Unknown keys are ignored, and null properties are left
    // out of encoded output.
    Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}

internal fun getJson(): Json {
    return lazyJson.value
}

internal fun initTexts() {}

internal fun String.decodeWithKey(): String {
    // The deciphered bytes are decoded as UTF-8.
    return StringCipher.decipher(AppConfig.signingKey, this).decodeToString()
}
