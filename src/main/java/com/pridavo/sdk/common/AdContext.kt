/*
 * Holds the SDK-wide current activity and ad id. initWithActivity must run first, because it sets
 * up the key-value store and the texts before it reads the stored ad id; after that call adId is
 * never null.
 */
package com.pridavo.sdk.common

import android.app.Activity
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.initTexts
import kotlinx.atomicfu.atomic

/**
 * The current activity and the ad id, shared by the whole SDK.
 */
object AdContext {
@Volatile var activity: Activity? = null

@Volatile private var adId: String? = null

fun currentActivity(): Activity? = activity

fun updateActivity(a: Activity?) {
    activity = a
}

fun initWithActivity(a: Activity) {
    activity = a
    KeyValueStore.init()
    initTexts()
    val kv = KeyValueStore.getInstance()
    adId = kv.decodeString("ad_id") ?: ""
}

fun setAdId(id: String) {
    adId = id
}

fun getAdId(): String? = adId

private val adIdCheck = atomic<Boolean?>(null)

/**
 * Caches the first membership result for later calls. While adId is still null it returns false
 * without caching, so a later call can still run the check.
 */
internal fun isAdIdListed(): Boolean {
    adIdCheck.value?.let { return it }
    val id = adId ?: return false
    adIdCheck.value = id in AppConfig.allowedUuids
    return adIdCheck.value!!
}
}
