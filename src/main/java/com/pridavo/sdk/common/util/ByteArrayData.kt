/*
 * Wraps a ByteArray as mutable byte data without copying it, so set() writes into the caller's
 * array. The text and JSON views decode the bytes as UTF-8.
 */
package com.pridavo.sdk.common.util

import kotlin.ranges.IntRange
import kotlinx.serialization.json.JsonObject

/**
 * ByteArray封装为ByteData
 */
internal class ByteArrayData : MutableByteData {
    val data: ByteArray
    override val size: Int

    constructor(data: ByteArray) {
        this.data = data
        size = data.size
    }

    override fun get(index: Int): Byte {
        return data[index]
    }

    override fun set(index: Int, value: Byte) {
        data[index] = value
    }

    /**
     * An empty array gives 0..-1, which iterates nothing.
     */
    override val indices: IntRange
        get() = IntRange(0, size - 1)

    override fun toString(): String {
        return data.decodeToString()
    }

    /**
     * Null when the text is not a JSON object; jsonDecode logs the failure.
     */
    override fun toJsonObject(): JsonObject? {
        return toString().jsonDecode()
    }
}
