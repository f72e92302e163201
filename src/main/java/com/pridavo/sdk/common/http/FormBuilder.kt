/*
 * Wraps OkHttp's FormBody.Builder to assemble url-encoded form bodies. The companion turns bytes,
 * strings or content into raw request bodies. All results are typed as Any.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.ByteData
import okhttp3.FormBody
import okhttp3.RequestBody.Companion.toRequestBody

class FormBuilder {
    companion object RequestBodyFactory {
        fun createFromBytes(data: ByteArray): Any =
            data.toRequestBody()

        fun createFromString(data: String): Any =
            data.toRequestBody()

        /**
         * Throws ClassCastException for any ByteData that is not ByteArrayData; sends bytes from
         * offset 0 up to data.size.
         */
        fun createFromContent(data: ByteData): Any =
            (data as ByteArrayData).data.toRequestBody(null, 0, data.size)
    }

    private val builder = FormBody.Builder()

    constructor()

    constructor(data: Map<String, Any?>) : this() {
        data.forEach { (k, v) ->
            add(k, v)
        }
    }

    fun add(key: String, value: String) {
        builder.add(key, value)
    }

    /**
     * Null values are skipped; others are added through toString, so 5 becomes "5".
     */
    fun add(key: String, value: Any?) {
        if (value != null) {
            builder.add(key, value.toString())
        }
    }

    fun build(): Any = builder.build()
}
