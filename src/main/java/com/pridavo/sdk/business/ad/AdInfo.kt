package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.ApiUrls

/**
 * An ad request: its ad type and request id.
 */
class AdInfo(override val adType: String, override val id: String = AdUtils.nextRequestId()) : AdIdentity {

    /** Joins the device ids, the user token and the request id with "^". */
    fun buildKey(): String {
        val info = ApiUrls.deviceInfoLazy.value
        val token = ApiUrls.userInfo.getLoginToken() ?: ""
        // Null parts become empty, so the key always has five fields and four separators.
        return listOf(info.deviceId, info.faid ?: "", info.oaid ?: "", token, id).joinToString("^")
    }
}
