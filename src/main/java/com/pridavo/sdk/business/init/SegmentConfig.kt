package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.storage.KeyValueStore
import org.json.JSONObject

/**
 * Settings handed down per user segment (down event "seg": a JSON object of values), kept in
 * storage; a key the segment lacks reads from Firebase remote config.
 */
object SegmentConfig {
    fun storeData(key: String, data: String) {
        KeyValueStore.getStorage().encodeString(key, data)
    }

    fun getString(k: String): String {
        val seg = KeyValueStore.getStorage().decodeString2("seg")
        val value = runCatching { JSONObject(seg!!).optString(k) }.getOrNull()
        return if (value.isNullOrEmpty()) ReviewPrompt.getRemoteString(k) else value
    }
}
