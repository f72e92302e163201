/*
 * Reports ad clicks and ad revenue twice: as an event posted to "/flowsdk/ad" through sendEvent,
 * and through PushEventDispatcher with PushKey fields. Each tracker builds a string map from the
 * PadRecord; sendEvent adds the ad type code and id, then wraps it with the platform code, unit
 * code and event name. When the user has a role, role id, name, server id and level go into the
 * top-level payload, and revenue also copies them into its data map.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.push.PushEventDispatcher
import com.pridavo.sdk.business.push.PushEventType
import com.pridavo.sdk.business.push.PushKey
import com.pridavo.sdk.common.util.round

/**
 * Ad event tracking: click and revenue.
 */
object AdEventTracker {

    /** Ad format type code → human-readable name. */
    val FORMAT_NAMES: Map<String, String> = mapOf(
        "1" to "app_open",
        "3" to "interstitial",
        "6" to "rewarded_video",
        "4" to "banner"
    )

    fun trackClick(ad: AdIdentity, pad: PadRecord, pname: String) {
        sendEvent("click", ad, pad.platform(), pad.unitName(), mutableMapOf(
            "pname" to pname,
            "runion" to pad.adSource(),
            "rcode" to pad.placement
        ))
        // An ad type code not listed in FORMAT_NAMES is pushed as an empty AdFormat.
        PushEventDispatcher.dispatch(PushEventType.AdClick, mapOf(
            PushKey.AdPlatform to pad.platform(),
            PushKey.AdFormat to (FORMAT_NAMES[ad.typeCode()] ?: ""),
            PushKey.AdUnitName to pad.unitName(),
        ))
    }

    fun trackRevenue(ad: AdIdentity, pad: PadRecord, pname: String) {
        // recpm is the ecpm rounded to 4 decimals. The push Value below
        // uses the raw ecpm divided by 1000, since eCPM is a per-thousand figure.
        val recpm = pad.ecpm().round(4).toString()
        val data = mutableMapOf(
            "pname" to pname,
            "runion" to pad.adSource(),
            "rcode" to pad.placement,
            "recpm" to recpm,
            "precision" to (pad.precision() ?: ""),
            "currency" to pad.currency()
        )
        // Inside data the role values pass through orEmpty, so a missing one is sent as an empty
        // string; the top-level copies added in sendEvent skip orEmpty.
        ApiUrls.userInfo.takeIf { it.hasRole() }?.let {
            data["_rid"] = it.roleId.value.orEmpty()
            data["_rnm"] = it.roleName.value.orEmpty()
            data["_sid"] = it.roleServerId.value.orEmpty()
            data["_rlv"] = it.roleLevel.value.orEmpty()
        }
        sendEvent("revenue", ad, pad.platform(), pad.unitName(), data)
        // For example an ecpm of 2.5 is sent as recpm "2.5" and pushed as Value 0.0025.
        PushEventDispatcher.dispatch(PushEventType.AdRevenue, mapOf(
            PushKey.AdPlatform to pad.platform(),
            PushKey.AdSource to pad.adSource(),
            PushKey.AdFormat to (FORMAT_NAMES[ad.typeCode()] ?: ""),
            PushKey.AdUnitName to pad.unitName(),
            PushKey.AdPrecision to (pad.precision() ?: ""),
            PushKey.AdPlacement to pad.placement,
            PushKey.Value to pad.ecpm() / 1000,
            PushKey.Currency to pad.currency(),
        ))
    }

    fun sendEvent(event: String, ad: AdIdentity, platform: String?, code: String?, data: MutableMap<String, String>) {
        // These writes change the caller's map and overwrite any adtype or id key it already held.
        data["adtype"] = ad.typeCode()
        data["id"] = ad.id
        val payload = mutableMapOf(
            "union" to AdUtils.platformCode(platform),
            "code" to code,
            "event" to event,
            "data" to data
        )
        ApiUrls.userInfo.takeIf { it.hasRole() }?.let {
            payload["_rid"] = it.roleId.value
            payload["_rnm"] = it.roleName.value
            payload["_sid"] = it.roleServerId.value
            payload["_rlv"] = it.roleLevel.value
        }
        ApiUrls.pushHelper.post("/flowsdk/ad", payload)
    }
}
