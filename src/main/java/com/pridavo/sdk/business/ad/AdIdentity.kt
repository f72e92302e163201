package com.pridavo.sdk.business.ad

/**
 * What the ad events name an ad by: its type code ("1", "3", "4", "6") and request id.
 */
interface AdIdentity {
    val adType: String
    val id: String

    fun typeCode(): String = adType
}
