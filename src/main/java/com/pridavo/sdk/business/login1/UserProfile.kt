package com.pridavo.sdk.business.login1

interface UserProfile {
    val userId: String
    val name: String
    val icon: String?
    val info: ExtraInfo
    fun setInfo(info: ExtraInfo)
    fun toRecord(): TokenInfo
    // the login types linked to the account
    val tags: List<String>
}
