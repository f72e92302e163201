/*
 * Adds getStorage to KeyValueStore's companion as another name for getInstance.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.KeyValueStore

fun KeyValueStore.Companion.getStorage(): KeyValueStore {
    return getInstance()
}
