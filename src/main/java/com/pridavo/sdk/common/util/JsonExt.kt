/*
 * Reads typed values out of kotlinx.serialization JSON objects leniently and turns plain Kotlin
 * values back into JSON. Key getters look up the key and require the expected element kind
 * (primitive, array or object). Primitives then go through the primitiveTo* converters, which
 * accept both quoted strings and bare literals. Any mismatch yields null, and the variants with a
 * default substitute that default. List getters skip elements they cannot convert instead of
 * failing.
 */
package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.getBoolean(k: String, default: Boolean): Boolean {
    val value = getBooleanOrNull(k)
    return value ?: default
}

internal fun JsonObject.getBooleanOrNull(k: String): Boolean? {
    val value = this[k]
    return if (value != null && value is JsonPrimitive) value.primitiveToBoolean() else null
}

internal fun JsonPrimitive.primitiveToBoolean(): Boolean? {
    // Any non-empty quoted string is true, so "false" and "0" as strings both give true. Bare
    // numbers are true unless zero, e.g. 0.0 gives false and 2 gives true.
    return if (isString) {
        content.isNotEmpty()
    } else when (content) {
        "null" -> null
        "true" -> true
        "false" -> false
        else -> content.toDoubleOrNull()?.let { it != 0.0 }
    }
}

internal fun JsonElement.toStringOrNull(): String? {
    // Primitives give their raw content without quotes, while arrays and objects give their JSON
    // text.
    return if (this is JsonNull) null else if (this is JsonPrimitive) content else toString()
}

internal fun JsonObject.getString(k: String, default: String): String {
    return getStringOrNull(k) ?: default
}

internal fun JsonObject.getDouble(k: String, default: Double): Double {
    return getDoubleOrNull(k) ?: default
}

internal fun JsonObject.getDoubleOrNull(k: String): Double? {
    val value = this[k]
    return if (value != null && value is JsonPrimitive) value.primitiveToDouble() else null
}

internal fun JsonObject.getDoubleList(k: String): List<Double>? {
    // Entries that cannot be converted are skipped, so [1, "x", 2] yields [1.0, 2.0]. A missing or
    // non-array key gives null.
    return getArray(k)?.mapNotNullTo(arrayListOf()) {
        if (it is JsonPrimitive) it.primitiveToDouble() else null
    }
}

internal fun JsonObject.getLong(k: String, default: Long): Long {
    return getLongOrNull(k) ?: default
}

internal fun JsonObject.getLongOrNull(k: String): Long? {
    val value = this[k]
    return if (value != null && value is JsonPrimitive) value.primitiveToLong() else null
}

internal fun JsonObject.getArray(k: String): JsonArray? {
    val value = this[k]
    return if (value != null && value is JsonArray) value else null
}

internal fun JsonPrimitive.primitiveToDouble(): Double? {
    // Quoted numbers parse too, so "3.5" gives 3.5, and the bare booleans map to 1.0 and 0.0.
    return if (isString) {
        content.toDoubleOrNull()
    } else when (content) {
        "null" -> null
        "true" -> 1.0
        "false" -> 0.0
        else -> content.toDoubleOrNull()
    }
}

internal fun JsonPrimitive.primitiveToLong(): Long? {
    // Only whole numbers convert; 2.5 or "2.5" fails toLongOrNull and gives null.
    return if (isString) {
        content.toLongOrNull()
    } else when (content) {
        "null" -> null
        "true" -> 1L
        "false" -> 0L
        else -> content.toLongOrNull()
    }
}

internal fun JsonObject.getLongList(k: String): List<Long>? {
    return getArray(k)?.mapNotNullTo(arrayListOf()) {
        if (it is JsonPrimitive) it.primitiveToLong() else null
    }
}

internal fun JsonObject.getObject(k: String): JsonObject? {
    val value = this[k]
    return if (value != null && value is JsonObject) value else null
}

internal fun JsonPrimitive.primitiveToAny(): Any? {
    return if (isString) {
        content
    } else when (content) {
        "null" -> null
        "true" -> true
        "false" -> false
        else -> if (this.content.contains('.')) {
            // A bare number containing a dot becomes a Double and others parse as Long, so 1e3 or
            // an integer beyond Long range gives null.
            content.toDoubleOrNull()
        } else {
            content.toLongOrNull()
        }
    }
}

internal fun JsonObject.getStringOrNull(k: String): String? {
    return this[k]?.toStringOrNull()
}

internal fun JsonObject.getStringList(k: String): List<String>? {
    return getArray(k)?.mapNotNullTo(arrayListOf()) {
        // Unlike the numeric lists, non-primitive elements are kept as their JSON text; only JSON
        // null entries are dropped.
        it.toStringOrNull()
    }
}

internal fun Any?.toJsonElement2(): JsonElement {
    // Arrays and lists convert element by element and keep JsonNull entries. Map entries whose
    // value becomes JsonNull are dropped, and keys are stringified by template, so a null key
    // becomes "null". Unsupported types become JsonNull.
    return when (val value = this) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Array<*> -> JsonArray(value.map { it.toJsonElement2() })
        is List<*> -> JsonArray(value.map { it.toJsonElement2() })
        is Map<*, *> -> JsonObject(LinkedHashMap<String, JsonElement>().apply {
            // map runs only to fill the LinkedHashMap, which keeps the source map's iteration
            // order.
            value.map {
                val element = it.value.toJsonElement2()
                if (element != JsonNull) {
                    put("${it.key}", element)
                }
            }
        })

        is JsonConvertible -> value.toJsonElement()
        else -> JsonNull
    }
}
