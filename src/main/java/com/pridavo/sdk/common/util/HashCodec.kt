/*
 * Groups small helpers for CRC32 checksums, single-line Base64 (NO_WRAP), MD5 hex digests, a
 * cached debuggable check and string encrypt/decrypt through CryptoHelper. Failures become empty
 * strings or nulls instead of being thrown. MD5 and cipher failures are first passed to
 * SdkDiagnostics.reportException. The ByteData overloads cast to ByteArrayData and read its
 * backing array directly.
 */
package com.pridavo.sdk.common.util

import android.content.pm.ApplicationInfo
import android.util.Base64
import com.pridavo.sdk.CryptoHelper
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import java.security.MessageDigest
import java.util.zip.CRC32
import kotlin.jvm.Volatile

/**
 * Holds the first computed result of isDebuggable(); null means it has not been computed yet.
 */
@Volatile
private var debuggableCache: Boolean? = null

internal fun currentTimeMillis() = System.currentTimeMillis()

/**
 * crc32
 */
internal fun crc32OfString(value: String): Long {
    val crc = CRC32()
    // toByteArray() encodes as UTF-8, so the checksum covers the UTF-8 bytes.
    val valueByte = value.toByteArray()
    crc.update(valueByte)
    return crc.value
}

internal fun ByteData.crc32(startIndex: Int = 0, length: Int = size): Long {
    val crc = CRC32()
    // The receiver must be a ByteArrayData, or the cast throws; the defaults cover the whole
    // array.
    crc.update((this as ByteArrayData).data, startIndex, length)
    return crc.value
}

internal fun ByteArray.crc32(startIndex: Int = 0, length: Int = size): Long {
    val crc = CRC32()
    crc.update(this, startIndex, length)
    return crc.value
}

/**
 * base64(no wrap)
 */
internal fun ByteData.base64Encode(): String {
    if (size == 0) {
        return ""
    }

    return Base64.encodeToString((this as ByteArrayData).data, Base64.NO_WRAP)
}

internal fun ByteArray.base64Encode(): String {
    if (isEmpty()) {
        return ""
    }

    return Base64.encodeToString(this, Base64.NO_WRAP)
}

internal fun String.base64DecodeToBytes(): ByteArray? {
    // Empty input gives null, the same result as malformed Base64, which Base64.decode rejects by
    // throwing.
    if (isEmpty()) {
        return null
    }

    return try {
        Base64.decode(toByteArray(), Base64.NO_WRAP)
    } catch (e: Throwable) {
        null
    }
}

internal fun String.base64Decode(): ByteData? {
    if (isEmpty()) {
        return null
    }

    return try {
        ByteArrayData(Base64.decode(toByteArray(), Base64.NO_WRAP))
    } catch (e: Throwable) {
        null
    }
}

/**
 * MD5
 */
internal fun ByteArray.md5Hex(): String {
    return try {
        val messageDigest = MessageDigest.getInstance("MD5")
        val byteArray = messageDigest.digest(this)
        val sb = StringBuffer()
        for (value in byteArray) {
            // Masking with 0xFF maps signed bytes to 0..255. Byte 0x0A gives "a", so a 0 is
            // prepended to keep two digits per byte, 32 characters in total.
            val str = Integer.toHexString(0xFF and value.toInt())
            if (str.length < 2) {
                sb.append(0)
            }
            sb.append(str)
        }

        sb.toString()
    } catch (e: Throwable) {
        SdkDiagnostics.reportException(e)
        ""
    }
}

internal fun String.md5OfString(): String {
    return encodeToByteArray().md5Hex()
}

internal fun exitProcess() {
    System.exit(1)
}

internal fun isDebuggable(): Boolean {
    if (debuggableCache == null) {
        // A listed ad id makes the result true without reading the app flags.
        val debuggable = if (AdContext.isAdIdListed()) {
            true
        } else {
            // With no activity yet, false is returned and not cached, so a later call checks
            // again.
            val activity = AdContext.activity ?: return false
            // An exception while reading applicationInfo counts as not debuggable, and that result
            // is cached.
            runCatching { activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }.getOrDefault(false)
        }

        debuggableCache = debuggable
    }
    return debuggableCache!!
}

internal fun String.decrypt(): String? {
    return runCatching { CryptoHelper.decrypt(this) }
        .onFailure { SdkDiagnostics.reportException(it) }
        .getOrNull()
}

internal fun String.encrypt(): String? {
    // If AdContext.activity is null, the !! throws inside runCatching, so the exception is
    // reported and null is returned.
    return runCatching { CryptoHelper.encrypt(AdContext.activity!!, this) }
        .onFailure { SdkDiagnostics.reportException(it) }
        .getOrNull()
}
