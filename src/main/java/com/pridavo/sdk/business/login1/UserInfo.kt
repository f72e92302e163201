/*
 * Holds the logged-in user's identifiers, tokens and region data in separate atomic references,
 * filled by the apply methods from login results and read back through getters. Each field is
 * atomic on its own, so a reader can see some fields of one apply call before the others are
 * written. clear resets everything except deviceKey, and the companion UidCodec normalizes, parses
 * and hashes uid strings.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.util.encrypt
import kotlinx.atomicfu.atomic

/**
 * 登录用户状态持有容器。
 */
class UserInfo {

    private val uid = atomic<String?>(null)
    private val accountKey = atomic<String?>(null)
    private val userName = atomic<String?>(null)
    private val serverId = atomic<String?>(null)
    private val regionCode = atomic<String?>(null)
    private val countryCode = atomic<String?>(null)
    private val regInfo = atomic<TokenInfo?>(null)
    private val platformToken = atomic<String?>(null)
    private val loginToken = atomic<String?>(null)
    private val sessionId = atomic<String?>(null)
    private val deviceKey = atomic<String?>(null)

    // The role the game reported last (Stardust_SDK.pushRoleData), read back by getUser.
    val roleId = atomic<String?>(null)
    val roleName = atomic<String?>(null)
    val roleServerId = atomic<String?>(null)
    val roleLevel = atomic<String?>(null)
    val vip = atomic<String?>(null)

    fun isLoggedIn(): Boolean = hasUid()

    fun hasRole(): Boolean = roleId.value != null

    // ── 读取 ─────────────────────────────────────────────

    fun getUid(): String? = uid.value

    fun getAccountKey(): String? = accountKey.value

    fun getUserName(): String? = userName.value

    fun getServerId(): String? = serverId.value

    fun getRegionCode(): String? = regionCode.value

    fun getCountryCode(): String? = countryCode.value

    fun getRegInfo(): TokenInfo? = regInfo.value

    fun getPlatformToken(): String? = platformToken.value

    fun getLoginToken(): String? = loginToken.value

    fun getSessionId(): String? = sessionId.value

    fun getDeviceKey(): String? = deviceKey.value

    // ── 写入 ─────────────────────────────────────────────

    fun setLoginToken(v: String?) {
        loginToken.value = v
    }

    fun setPlatformToken(v: String?) {
        platformToken.value = v
    }

    fun setSessionId(v: String?) {
        sessionId.value = v
    }

    fun setDeviceKey(v: String?) {
        deviceKey.value = v
    }

    fun setAccountKey(v: String?) {
        accountKey.value = v
    }

    // ── 派生状态 ─────────────────────────────────────────

    fun hasUid(): Boolean = uid.value != null

    /**
     * Region and country treat an empty string as absent, whereas hasUid counts any non-null
     * value, including "".
     */
    fun hasRegionCode(): Boolean {
        val v = regionCode.value
        return !(v.isNullOrEmpty())
    }

    fun hasCountryCode(): Boolean {
        val v = countryCode.value
        return !(v.isNullOrEmpty())
    }

    /**
     * Returns true while no uid is stored, since any string differs from null.
     */
    fun isDifferentUid(other: String): Boolean = other != uid.value

    /** 当前 regInfo 是否支持指定标志。 */
    fun supportsFlag(flag: Int): Boolean {
        // With no regInfo stored, every flag is reported as unsupported.
        val ri = regInfo.value ?: return false
        return ri.supports(flag)
    }

    // ── 整体应用 ─────────────────────────────────────────

    fun applyAccountSession(
        subId: String,
        hideSub: Boolean,
        user: UserProfile
    ) {
        uid.value = subId
        // When hideSub is false the previous accountKey is kept, neither cleared nor recomputed.
        if (hideSub) {
            accountKey.value = UidCodec.buildHashedUid(subId)
        }
        regInfo.value = user.toRecord().bindUid(subId)
        userName.value = user.name
        serverId.value = user.icon
        val ei = user.info
        // Region and country are overwritten only when present, and the SetRegion event is sent
        // only when a region is present.
        if (ei.hasRegion()) {
            regionCode.value = ei.region
            sendEvent(EventCode.SetRegion.ordinal, ei.region)
        }
        if (ei.hasCountry()) {
            countryCode.value = ei.country
        }
    }

    /** 应用用户信息 */
    fun applyUserProfile(user: WrappedLoginUser) {
        regInfo.value = user.toRecord().bindUid(user.userId)
        userName.value = user.name
        serverId.value = user.icon
        val extra = user.info
        // Unlike applyAccountSession, region and country are overwritten without the hasRegion and
        // hasCountry checks, and SetRegion is always sent.
        regionCode.value = extra.region
        countryCode.value = extra.country
        sendEvent(EventCode.SetRegion.ordinal, extra.region)
    }

    /** 应用区域信息 */
    fun applyRegion(info: ExtraInfo) {
        if (info.hasRegion()) {
            regionCode.value = info.region
        }
        if (info.hasCountry()) {
            countryCode.value = info.country
        }
    }

    fun applyRegInfo(subId: String, ti: TokenInfo, hashedUid: String? = null) {
        uid.value = subId
        // An explicitly supplied hashed uid wins; otherwise one is derived from subId with
        // buildHashedUid.
        accountKey.value = hashedUid ?: UidCodec.buildHashedUid(subId)
        regInfo.value = ti.bindUid(subId)
    }

    /** 清除除 deviceKey 以外的所有字段 */
    fun clear() {
        // deviceKey is left untouched, so it is kept across clear calls.
        uid.value = null
        accountKey.value = null
        userName.value = null
        serverId.value = null
        regionCode.value = null
        countryCode.value = null
        regInfo.value = null
        platformToken.value = null
        loginToken.value = null
        sessionId.value = null
        roleId.value = null
        roleName.value = null
        roleServerId.value = null
        roleLevel.value = null
    }

    /**
     * uid 编解码器。
     */
    companion object UidCodec {

        /** 规范化平台 uid。情况:
         * - 'd:' / 'u:' 前缀 → 直通
         * - 无前缀且开关开启 → 加 "f:" 前缀
         * - 其他 → 直通
         */
        fun normalizePlatformUid(raw: String): String =
            if (raw.length >= 2 && (raw[0] == 'd' || raw[0] == 'u') && raw[1] == ':') {
                // Uids already starting with "d:" or "u:" pass through; any other, e.g. "12345",
                // becomes "f:12345" only while AppConfig.isTrackingEnabled() is true.
                raw
            } else if (AppConfig.isTrackingEnabled()) {
                "f:$raw"
            } else {
                raw
            }

        fun parseUid(uid: String): ExtraInfo? {
            // Requires at least two characters. The "u:" form must split into exactly four
            // colon-separated parts with non-empty second and third, e.g. "u:ab:cd:9" gives
            // ExtraInfo("ab", "CD") while "u:ab:cd" gives null; the limit of 4 lets the last part
            // contain further colons.
            if (uid[0] == 'u' && uid[1] == ':') {
                val parts = uid.split(':', limit = 4)
                if (parts.size != 4) return null
                if (parts[1].isEmpty() || parts[2].isEmpty()) return null
                return ExtraInfo(parts[1], parts[2].uppercase())
            }
            // The numeric form needs a leading '1' and more than seven characters: characters 1–2
            // are taken as they are, and characters 3–4 and 5–6 are each read as a hex value
            // turned into a Char, e.g. "1ab4142xx" gives ExtraInfo("ab", "AB"); a pair that is not
            // valid hex gives null.
            if (uid[0] == '1' && uid.length > 7) {
                val country = uid.substring(1, 3)
                val idx = uid.substring(3, 5)
                val first = idx.toIntOrNull(16)?.toChar()
                val second = uid.substring(5, 7).toIntOrNull(16)?.toChar()
                return if (first == null || second == null) null
                else ExtraInfo(country, charArrayOf(first, second).concatToString().uppercase())
            }
            return null
        }

        fun buildHashedUid(uid: String): String {
            // Joins the uid and the configured hash key with '&', passes that to encrypt, and
            // prefixes the result with "x:".
            val h = "$uid&${ApiUrls.config.getHashKey()}".encrypt()
            return "x:${h}"
        }
    }
}
