package com.pridavo.sdk.business.login1

/**
 * A server account; tags holds its linked login types joined with ','.
 */
class AccountData(
    val userId: String,
    val name: String,
    val info: ExtraInfo?,
    val icon: String?,
    var tags: String,
    private val regTime: Long,
    private val isNewUser: Boolean,
) {
    fun toTokenInfo() = TokenInfo(regTime, false, isNewUser)
}
