package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KeyValueStore
import org.json.JSONObject
import java.util.Base64

/**
 * The server's custom token: a JWT whose payload holds the account's uid and its claims
 * (name, links, reg_time, is_new).
 */
class User1Credential(val token: String, val uid: String, private val claims: JSONObject) {

    fun toAccountData() = AccountData(
        uid, claims.optString("name"), UserInfo.parseUid(uid), null, claims.optString("links"),
        claims.optLong("reg_time"), claims.optInt("is_new") == 1
    )

    companion object {
        fun parse(s: String): User1Credential? = try {
            val payload = JSONObject(String(Base64.getUrlDecoder().decode(s.split('.')[1])))
            User1Credential(s, payload.getString("uid"), payload.optJSONObject("claims") ?: JSONObject())
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * A second copy of the saved "token,uid" pair, in its own store.
 */
object User1CredentialBackup {
    private val store by lazy { KeyValueStore("user1_backup") }

    fun save(value: String) {
        store.encodeString(StorageKeys.user1Credential, value, true)
    }
}
