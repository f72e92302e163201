package com.pridavo.sdk.common.util

import android.os.Bundle
import android.util.Base64
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object StringCipher {
    /**
     * Values the server sends encrypted (payment page, remote images): Base64 of DES/ECB/PKCS5
     * under the first 8 bytes of key. A value that does not decrypt gives an empty array.
     */
    fun decrypt(key: String, text: String): ByteArray = runCatching {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.encodeToByteArray().copyOf(8), "DES"))
        cipher.doFinal(Base64.decode(text, Base64.NO_WRAP))
    }.getOrDefault(ByteArray(0))

    /**
     * The SDK's own encoded constants are not decoded in this build: the text is returned as is.
     */
    fun decipher(key: String, text: String): ByteArray = text.encodeToByteArray()
}

object ContentDecoder {
    /**
     * The bytes of a downloaded file, or null when it cannot be read.
     */
    fun decodeFile(path: String): ByteData? = runCatching { ByteArrayData(File(path).readBytes()) }.getOrNull()
}

/**
 * A manifest meta-data value as text; a missing key gives "".
 */
fun readMeta(metaData: Bundle?, key: String): String = metaData?.get(key)?.toString() ?: ""

/**
 * Rounded half up to the given number of decimals, e.g. 1.23456.round(4) gives 1.2346.
 */
fun Double.round(digits: Int): Double = BigDecimal(toString()).setScale(digits, RoundingMode.HALF_UP).toDouble()
