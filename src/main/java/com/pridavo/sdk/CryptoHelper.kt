package com.pridavo.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.util.readMeta
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The encoding of the protected request values (CodedString) and of the replies that carry them:
 * AES/ECB/PKCS5 under the MD5 of the app key (meta-data stardust_res_APP_KEY as written), Base64.
 */
object CryptoHelper {
    private fun cipher(context: Context, mode: Int): Cipher {
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val key = MessageDigest.getInstance("MD5").digest(readMeta(metaData, "stardust_res_APP_KEY").encodeToByteArray())
        return Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES")) }
    }

    fun encrypt(context: Context, text: String): String =
        Base64.encodeToString(cipher(context, Cipher.ENCRYPT_MODE).doFinal(text.encodeToByteArray()), Base64.NO_WRAP)

    fun decrypt(text: String): String =
        cipher(AdContext.activity!!, Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)).decodeToString()
}
