/*
 * Holds a user id with a timestamp and an enabled flag. Whenever extra info is set, it persists
 * the id together with region and country as one caret-joined string.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KeyValueStore

@Suppress("SpellCheckingInspection")
class LoginUser(userId: String, private val timestamp: Long, private val enabled: Boolean) : UserProfile {
    private var savedInfo: ExtraInfo? = null
    override val icon: String
        get() = ""

    override val name: String
        get() = ""

    override fun setInfo(info: ExtraInfo) {
        savedInfo = info
        saveInfo()
    }

    /**
     * Falls back to ExtraInfo(null, null) until setInfo has been called.
     */
    override val info: ExtraInfo
        get() = savedInfo ?: ExtraInfo(null, null)

    override val userId: String = userId

    override fun toRecord(): TokenInfo {
        return TokenInfo(timestamp, true, enabled)
    }

    override val tags: List<String>
        get() = emptyList()

    fun saveInfo() {
        val okv: KeyValueStore = KeyValueStore.getStorage()
        // Written under StorageKeys.deviceUid with async = true, so the call does not wait for the
        // write.
        okv.encodeString(StorageKeys.deviceUid, toString(), async = true)
    }

    override fun toString(): String {
        // Format is timestamp^userId^region^country, with empty fields when there is no info. For
        // example, timestamp 5 and id u1 with no info give 5^u1^^.
        return "$timestamp^$userId^${savedInfo?.region ?: ""}^${savedInfo?.country ?: ""}"
    }
}
