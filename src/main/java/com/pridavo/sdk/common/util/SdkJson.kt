/*
 * Turns throwables into SdkException, and decodes strings or byte arrays into JSON objects,
 * returning null instead of throwing.
 */
package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.logger.GlobalLogger
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal fun Throwable.wrapAsSdkException(name: String): SdkException {
    // An existing SdkException is returned unchanged, so it is never wrapped twice.
    return when (this) {
        is SdkException -> this
        else -> SdkException(name, cause = this)
    }
}

internal fun String.jsonDecode(): JsonObject? {
    return try {
        // The nullable serializer decodes the literal null to null; malformed text is logged.
        Json.decodeFromString(JsonObject.serializer().nullable, this)
    } catch (e: Throwable) {
        GlobalLogger.error(e, "asJsonObject") { "jsonDecode fail" }
        null
    }
}

internal fun ByteArray.decodeToJson(): JsonObject? {
    if (isEmpty()) return null
    return decodeToString().jsonDecode()
}
