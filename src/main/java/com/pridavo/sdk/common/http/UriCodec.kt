package com.pridavo.sdk.common.http

import android.net.Uri

/**
 * Percent-encodes and decodes URI components through Android's Uri helpers.
 */
object UriCodec {
    fun encode(value: String): String = Uri.encode(value)
    fun decode(value: String) = Uri.decode(value)

}
