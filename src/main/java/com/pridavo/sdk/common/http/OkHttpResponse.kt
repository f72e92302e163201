/*
 * Adapts an OkHttp Response to HttpResult. The body is read once into bodyCache, so repeated
 * payload reads share those bytes; a missing body yields an empty array.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.ByteData
import okhttp3.Response

class OkHttpResponse(private val response: Response, private val verbose:Boolean) : HttpResult() {
    @Volatile
    private var bodyCache: ByteArray? = null
    override fun getHeader(name: String) = response.header(name)
    override val payload: ByteData
        get() {
            // An OkHttp body can be consumed only once, so the bytes are cached on first access.
            if (bodyCache == null)
                bodyCache = response.body?.bytes() ?: ByteArray(0)
            return ByteArrayData(bodyCache!!)
        }
    override val statusCode: Int
        get() = response.code
}
