package com.pridavo.sdk.business.init

import com.pridavo.sdk.common.storage.KeyValueStore

/**
 * Keeps the settings handed down per user segment (down event "seg") in storage.
 */
object SegmentConfig {
    fun storeData(key: String, data: String) {
        KeyValueStore.getInstance().encodeString(key, data)
    }
}
