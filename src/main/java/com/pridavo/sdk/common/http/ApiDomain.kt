/*
 * Builds request URLs for a named API host, optionally prefixing the host with a region label, and
 * persists that region in the key-value store under "region_redirect_" plus name. The region is
 * loaded from storage on the first getRegionRef call, falling back to fallbackRegion when the
 * stored value is null or empty. setRegion updates memory at once and writes storage
 * asynchronously.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.HttpDefaults
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class ApiDomain(
    val name: String,
    private val domainRef: AtomicRef<String>,
    private val fallbackRegion: String?,
) : Redirect {
    override fun setRegion(region: String) {
        getRegionRef().value = region
        KeyValueStore.getInstance().encodeString("region_redirect_$name", region, async = true)
    }

    override fun buildUrl(path: String): String {
        val regionVal = getRegionRef().value
        return if (regionVal.isNullOrEmpty()) {
            "${HttpDefaults.scheme()}://${domainRef.value}$path"
        } else {
            "${HttpDefaults.scheme()}://${regionVal}-${domainRef.value}$path"
        }
    }

    fun matchesRegion(value: String?) = getRegionRef().value == value

    private val lazyRegion: Lazy<AtomicRef<String?>> = lazy {
        // Read from storage once, on first use; an empty stored value falls back to
        // fallbackRegion.
        val stored = KeyValueStore.getInstance().decodeString("region_redirect_$name")
        atomic(
            if (stored.isNullOrEmpty()) fallbackRegion else stored
        )
    }

    fun getRegionRef(): AtomicRef<String?> {
        return lazyRegion.value
    }
}
