/*
 * Declares the hooks an account layer can supply for login, account, notice, store-guide and
 * browser screens, each with a default body so an implementer overrides only what it supports.
 * Without overrides every Boolean method returns false, getSession returns null and applyConfig
 * does nothing, while the two callback-only methods still answer through their callback.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.login1.TransferHelper
import com.pridavo.sdk.business.login1.LoginType

interface AccountBridge {
    fun isEnabled(): Boolean = false
    fun supportsLoginUi(): Boolean = false
    fun showAccountCenter(): Boolean = false
    fun supportsAccountLogin(): Boolean = false
    fun openCustomerService(): Boolean = false

    fun showToyoPopup(fn: (Int) -> Unit): Boolean = false
    fun showLogoutDialog(fn: (Int) -> Unit): Boolean = false
    fun showAccountConfirm(account: Pair<String, String>): Boolean = false
    fun showAlert(type: Int, title: String, content: String, flag: Boolean, fn: (Boolean) -> Unit): Boolean = false
    fun showNotice(title: String?, content: String, blocked: Boolean): Boolean = false
    fun showStoreGuidePopup(text: String, fn: (Boolean) -> Unit): Boolean = false

    fun openUrl(flag: Boolean, url: String, o: Any?): Boolean = false
    fun showLogoutBindDialog(fn: (Boolean) -> Unit): Boolean = false
    fun applyConfig(map: Map<String, String>) {}
    fun handleJsonMessage(jsonStr: String): Boolean = false
    fun selectLoginTypes(types: List<LoginType>, fn: (LoginType, Boolean) -> Unit): Boolean = false

    fun isLoggedIn(): Boolean = false
    fun getSession(): Any? = null

    /**
     * The default calls back at once, on the calling thread, with null, so a caller waiting on
     * this callback gets an answer even when nothing overrides it.
     */
    fun requestInfo(fn: (TransferHelper.CheckData?) -> Unit) {
        fn(null)
    }

    /**
     * Same pattern: without an override every role check reports false synchronously.
     */
    fun verifyRole(uid: String, roleName: String, fn: (Boolean) -> Unit) {
        fn(false)
    }

    fun showAccountLogin(fn: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit): Boolean = false

    fun showStoreGuide(): Boolean = false
}
