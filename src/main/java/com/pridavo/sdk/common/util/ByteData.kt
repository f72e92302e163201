/*
 * Byte access with indexing and JSON parsing. The mutable variant adds writing, and
 * JsonConvertible turns objects into JSON elements.
 */
package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface ByteData {
    val size: Int
    val indices: IntRange
    operator fun get(index: Int): Byte
    fun toJsonObject(): JsonObject?
}

interface MutableByteData : ByteData {
    operator fun set(index: Int, value: Byte)
}

interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
