package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteData
import kotlinx.serialization.json.JsonObject

abstract class HttpResult {
    abstract fun getHeader(name: String): String?
    abstract val payload: ByteData
    abstract val statusCode: Int

    /** The body as a JSON object, or null when it is not one. */
    val jsonBody: JsonObject?
        get() = payload.toJsonObject()
}

enum class ErrorType { CHECK, HTTP }

/**
 * A server address that a reply can move to another region.
 */
interface Redirect {
    fun setRegion(region: String)
    fun buildUrl(path: String): String
}
