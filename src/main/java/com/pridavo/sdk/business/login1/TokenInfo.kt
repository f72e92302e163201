package com.pridavo.sdk.business.login1

/**
 * Registration record of a login: regTime is sent with the login events unless hideRegTime is set,
 * and a new user also sends the reg event.
 */
data class TokenInfo(val regTime: Long, val hideRegTime: Boolean, val isNewUser: Boolean, val uid: String? = null) {
    fun bindUid(uid: String) = copy(uid = uid)

    // flag 1: the login registered the user
    fun supports(flag: Int) = flag == 1 && isNewUser
}
