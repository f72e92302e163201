/*
 * Names the KeyValueStore keys used by the business package. Fixed keys are constants, and
 * per-user or per-item keys join a prefix with an id.
 */
package com.pridavo.sdk.business

object StorageKeys {
    fun getDownKey(e: String): String {
        return downPrefix + e
    }

    fun getFilterKey(uid: String, productId: String): String {
        // Example: uid "u1" and product "p9" give "t_filter_u1^p9".
        return filterPrefix + uid + "^" + productId
    }

    fun getDownVersionKey(e: String): String {
        return downVersionPrefix + e
    }

    fun getExistedKey(uid: String): String {
        return existedPrefix + uid
    }

    fun getProductLocaleKey(id: String): String {
        return productLocalePrefix + id
    }

    fun getRegTimeKey(uid: String): String {
        return regTimePrefix + uid
    }

    val filterPrefix = "t_filter_"
    val productLocalePrefix = "product_locale_"
    val productInfos = "product_infos"

    val productInfosVersion = "product_infos_v"
    val fopenTime = "fopen_time"
    val abOnce = "ab_once"
    val abOnceId = "ab_once_id"
    val abSucc = "ab_succ"
    val deviceUid = "device_uid"
    val user1Credential = "user1_credential"
    val sToken = "s_token"
    val sFirst = "s_first"

    val existedPrefix = "existed_"
    val regTimePrefix = "regTime_"

    val heartbeatKey = "m_heartbeat1"
    val rewardedKey = "m_rewarded"

    /**
     * downVersionPrefix starts with downPrefix, so getDownKey("v_x") and getDownVersionKey("x")
     * both give "down_v_x".
     */
    val downPrefix = "down_"
    val downVersionPrefix = "down_v_"
}
