package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.AppConfig
import kotlin.random.Random
import kotlinx.serialization.json.Json

private const val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * 生成随机字符串
 */
internal fun Int.randomString(): String {
    // A negative receiver makes the StringBuilder constructor throw.
    val sb = StringBuilder(this)
    // Seeded with the current time, so calls in the same millisecond give the same string.
    val random = Random(currentTimeMillis())
    repeat(this) {
        val index = random.nextInt(alphabet.length)
        sb.append(alphabet[index])
    }
    return sb.toString()
}

/**
 * 首字母大写
 */
internal fun String.capitalize() = replaceFirstChar {
    if (it.isLowerCase()) it.titlecase() else it.toString()
}

private val lazyJson = lazy {
    Json {
        // Unknown keys are skipped on decode and null properties are left out on encode.
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}

internal fun getJson(): Json {
    return lazyJson.value
}

internal fun initTexts() {}

internal fun String.decodeWithKey(): String {
    return StringCipher.decipher(AppConfig.signingKey, this).decodeToString()
}
