package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.storage.KeyValueStore

/**
 * The API host each account logged in on, by uid.
 */
object AccountStore {
    class Acc(val host: String?) {
        fun isActive() = !host.isNullOrEmpty()
    }

    fun find(uid: String): Acc? = KeyValueStore.getStorage().decodeString("account_host_$uid")?.let { Acc(it) }

    fun save(uid: String, host: String) {
        KeyValueStore.getStorage().encodeString("account_host_$uid", host)
    }
}
