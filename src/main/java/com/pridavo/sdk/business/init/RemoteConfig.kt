/*
 * Keeps an in-memory map of remote settings, filled either from the JSON cached under
 * "remote_configs" or from a POST to the config endpoint. Calling loadCachedConfigs before
 * fetchConfigs lets getConfig answer from the cache until the request returns. Every JSON value
 * becomes a string, and nulls become empty strings.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.HttpDefaults
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.jsonDecode
import com.pridavo.sdk.common.util.decodeWithKey
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.toStringOrNull
import kotlinx.atomicfu.atomic

object RemoteConfig {

    /**
     * Held atomically so the network callback swaps in a whole new map at once; null means nothing
     * is loaded.
     */
    private val remoteConfigs = atomic<Map<String, String>?>(null)

    fun loadCachedConfigs() {
        val json = KeyValueStore.getInstance().decodeString("remote_configs")
        if (json != null) {
            val obj = json.jsonDecode()
            if (obj != null) {
                remoteConfigs.value = obj.entries.associate { (k, v) -> k to v.toStringOrNull().orEmpty() }
            }
        }
    }

    // fn receives 0 when the request failed, 1 once the configs were refreshed
    fun fetchConfigs(fn: (Int) -> Unit) {
        val params = mutableMapOf(
            "pkgv" to ApiUrls.deviceInfo.packageVersion,
            "sdkv" to ApiUrls.deviceInfo.sdkVersion
        )
        // With an override host, the URL uses the decoded host and the protocol version goes along
        // as api_domain_group.
        val path = if (!AppConfig.overrideHost.isNullOrEmpty()) {
            params["api_domain_group"] = AppConfig.protocolVersion
            "${HttpDefaults.scheme()}://${AppConfig.overrideHost!!.decodeWithKey()!!}/sdk/api/config/"
        } else {
            ApiUrls.buildUrl("/sdk/api/config/")
        }
        BusinessApi.request(HttpRequest("POST", path), params, 2) { error, response, _ ->
            if (error != null) {
                fn(0)
            } else {
                val json = response!!.jsonBody!!

                val content = json.getObject("content")
                if (content != null) {
                    KeyValueStore.getStorage().encodeString("remote_configs", content.toString(), async = true)
                    remoteConfigs.value = content.entries.associate { (k, v) -> k to v.toStringOrNull().orEmpty() }
                } else {
                    KeyValueStore.getInstance().removeKey("remote_configs")
                    remoteConfigs.value = null
                }

                fn(1)
            }
        }
    }

    /**
     * Returns an empty string for an unknown key or before any load.
     */
    fun getConfig(k: String): String {
        return remoteConfigs.value?.get(k).orEmpty()
    }
}
