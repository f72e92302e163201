package com.pridavo.sdk.business.login1

/**
 * The name is the key used in configs, ids and requests, e.g. "gg".
 */
@Suppress("EnumEntryName")
enum class LoginType {
    guest, fb, gg, huawei, transfer, account;

    companion object {
        fun parse(s: String): LoginType? = entries.firstOrNull { it.name == s }
    }
}
