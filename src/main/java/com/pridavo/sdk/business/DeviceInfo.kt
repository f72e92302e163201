/*
 * Holds a device's identifying and environment values and turns them into JSON for requests. The
 * constructor values are fixed, while packageVersion and nine optional string slots sit in atomic
 * references so other threads can set them after creation, as SdkHelper does when it fills ss and
 * net on a pool thread. toJsonElement writes all sixteen keys and toFilteredJsonString writes a
 * ten-key subset as a string. Both drop every entry whose value equals JsonNull.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.DeviceIds
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.toJsonElement2
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class DeviceInfo(
    val deviceId: String,
    val osVersion: String,
    val deviceName: String,
    pkgv: String
) : JsonConvertible {
    val osName = DeviceIds.osName
    val sdkVersion = AppConfig.sdkVersion
    /**
     * country is a getter, so each serialization calls ApiUrls.getCountry() again instead of
     * keeping a stored value.
     */
    val country: String get() = ApiUrls.getCountry()

    /**
     * The atomic wrapper makes a write from one thread visible to readers on another.
     */
    private val packageVersionRef = atomic(pkgv)
    var packageVersion: String
        get() = packageVersionRef.value
        set(value) { packageVersionRef.value = value }

    /**
     * Nine slots, indices 0 to 8, and each nullable property below owns exactly one index. Adding
     * a property needs a free index and a larger size. Index order differs from declaration order:
     * idfa is 0, net is 1 and ss is 2.
     */
    private val slots = atomicArrayOfNulls<String?>(9)

    var ss: String?
        get() = slots[2].value
        set(value) { slots[2].value = value }

    var net: String?
        get() = slots[1].value
        set(value) { slots[1].value = value }

    var idfa: String?
        get() = slots[0].value
        set(value) { slots[0].value = value }

    var oaid: String?
        get() = slots[3].value
        set(value) { slots[3].value = value }

    var adid: String?
        get() = slots[4].value
        set(value) { slots[4].value = value }

    var appv: String?
        get() = slots[5].value
        set(value) { slots[5].value = value }

    var faid: String?
        get() = slots[6].value
        set(value) { slots[6].value = value }

    var ab: String?
        get() = slots[7].value
        set(value) { slots[7].value = value }

    var did1: String?
        get() = slots[8].value
        set(value) { slots[8].value = value }

    /**
     * Leaves out ab, osv, dn, ss, appv and net compared with toJsonElement. Entries equal to
     * JsonNull are removed, so an unset idfa produces no "idfa" key rather than an "idfa":null
     * pair.
     */
    fun toFilteredJsonString(): String {
        val map = mutableMapOf(
            "did" to deviceId.toJsonElement2(),
            "pkgv" to packageVersion.toJsonElement2(),
            "os" to osName.toJsonElement2(),
            "sdkv" to sdkVersion.toJsonElement2(),
            "idfa" to idfa.toJsonElement2(),
            "oaid" to oaid.toJsonElement2(),
            "adid" to adid.toJsonElement2(),
            "faid" to faid.toJsonElement2(),
            "did1" to did1.toJsonElement2(),
            "country" to country.toJsonElement2()
        )
        val filtered = map.filterValues { it != JsonNull }
        return JsonObject(filtered).toString()
    }

    /**
     * mutableMapOf keeps insertion order and filterValues preserves it, so the output keys follow
     * the order of this literal, minus the filtered ones.
     */
    override fun toJsonElement(): JsonElement {
        val map = mutableMapOf(
            "did" to deviceId.toJsonElement2(),
            "pkgv" to packageVersion.toJsonElement2(),
            "os" to osName.toJsonElement2(),
            "ab" to ab.toJsonElement2(),
            "osv" to osVersion.toJsonElement2(),
            "dn" to deviceName.toJsonElement2(),
            "ss" to ss.toJsonElement2(),
            "sdkv" to sdkVersion.toJsonElement2(),
            "appv" to appv.toJsonElement2(),
            "net" to net.toJsonElement2(),
            "idfa" to idfa.toJsonElement2(),
            "oaid" to oaid.toJsonElement2(),
            "adid" to adid.toJsonElement2(),
            "faid" to faid.toJsonElement2(),
            "did1" to did1.toJsonElement2(),
            "country" to country.toJsonElement2()
        )
        val filtered = map.filterValues { it != JsonNull }
        return JsonObject(filtered)
    }

    /**
     * Gives the full sixteen-key form, not the filtered string.
     */
    override fun toString(): String {
        return toJsonElement().toString()
    }
}
