package com.pridavo.sdk.business

import com.pridavo.sdk.business.login1.TransferHelper
import com.pridavo.sdk.business.login1.LoginType

/**
 * Every member has a default, so an implementation overrides only what it supports.
 */
interface AccountBridge {
    fun isEnabled(): Boolean = false
    fun isReady(): Boolean = false
    fun isAvailable(): Boolean = false
    fun isChecking(): Boolean = false
    fun isBlocked(): Boolean = false

    /**
     * The Boolean defaults all return false.
     */
    fun setCallback(fn: (Int) -> Unit): Boolean = false
    fun registerListener(fn: (Int) -> Unit): Boolean = false
    fun checkAccount(account: Pair<String, String>): Boolean = false
    fun showAlert(type: Int, title: String, content: String, flag: Boolean, fn: (Boolean) -> Unit): Boolean = false
    fun showNotice(title: String?, content: String, blocked: Boolean): Boolean = false
    fun confirmAction(text: String, fn: (Boolean) -> Unit): Boolean = false

    fun openUrl(flag: Boolean, url: String, o: Any?): Boolean = false
    fun checkPermission(fn: (Boolean) -> Unit): Boolean = false
    fun applyConfig(map: Map<String, String>) {}
    fun handleJsonMessage(jsonStr: String): Boolean = false
    fun selectLoginTypes(types: List<LoginType>, fn: (LoginType, Boolean) -> Unit): Boolean = false

    fun isLoggedIn(): Boolean = false
    fun getSession(): Any? = null

    /**
     * The default callbacks run at once with null or false, so callers are never left waiting.
     */
    fun requestInfo(fn: (TransferHelper.CheckData?) -> Unit) {
        fn(null)
    }

    fun verifyRole(uid: String, roleName: String, fn: (Boolean) -> Unit) {
        fn(false)
    }

    fun onLoginResult(fn: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit): Boolean = false

    fun isDebug(): Boolean = false
}
