/*
 * Defines a login session contract whose defaults report logged in, choose no login type, verify
 * as true, report SIM flag 0 and store no uid, so implementers override only what differs.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.util.randomString

internal interface LoginSession {
    val isLoggedIn: Boolean get() = true

    fun selectLoginType(types: List<LoginType>, fn: (LoginType?, Boolean) -> Unit) {
        fn(null, false)
    }

    fun onSessionEvent(data: AccountData, type: LoginType) {}

    fun verifyLoginState(delay: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    fun queryChinaSim(fn: (Int) -> Unit) {
        fn(0)
    }

    fun createSession(data: AccountData): WrappedLoginUser {
        return WrappedLoginUser(data)
    }

    val uid: String? get() = null
    fun setUid(s: String) {}
    fun clear() {}
    fun onUidChanged(uid: String, previousId: String?) {}
    /**
     * The result has the form d:<did>_<suffix from 30.randomString()>.
     */
    fun makeDeviceId(did: String): String = "d:" + did + "_" + 30.randomString()
}
