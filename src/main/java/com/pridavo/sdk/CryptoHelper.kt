package com.pridavo.sdk

import android.content.Context
import android.util.Base64

/**
 * The encoding of the protected request values (CodedString) and of the replies that carry them:
 * URL-safe Base64 of the UTF-8 text, which the server reverses.
 */
object CryptoHelper {
    fun encrypt(context: Context, text: String): String =
        Base64.encodeToString(text.encodeToByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    fun decrypt(text: String): String = Base64.decode(text, Base64.URL_SAFE or Base64.NO_WRAP).decodeToString()
}
