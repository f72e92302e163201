/*
 * Routes login and logout requests to per-provider handlers chosen by LoginType, and handles the
 * link checks before logout. login builds a fresh LoginHandler on each call and passes it the
 * callback. Types with no handler get an immediate error through that same callback. bindAccount
 * and checkLinked first let the default service show its own dialog, then fall back to a fixed
 * answer. The companion, LoginTypeChecker, is a LoginDialogHelper session that registers two
 * authorization schemes and reports which types are supported.
 */
package com.pridavo.sdk.business.login1

import com.facebook.login.LoginManager
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.facebook.FacebookLogin
import com.pridavo.sdk.business.yingxiongmaoxiantuan.CustomerService
import com.pridavo.sdk.DefaultServices.getDefaultService
import com.pridavo.sdk.common.logger.GlobalLogger

class LoginPlatform {

    fun linkNotEmptyMessage(): String {
        return "LoginManagerPlatform showLogoutTipsDialog link list is not empty"
    }

    fun openCustomerService() {
        getDefaultService().let {
            CustomerService().openCustomerService()
        }
    }

    /**
     * gg signs out through GoogleLogin and fb through the Facebook LoginManager singleton.
     * Transfer and account only construct their provider, and any other type does nothing.
     */
    fun logout(type: LoginType) {
        when (type) {
            LoginType.gg -> {
                GoogleLogin().logout()
            }

            LoginType.fb -> {
                FacebookLogin().let {
                    LoginManager.getInstance().logOut()
                }
            }

            LoginType.transfer -> {
                TransferLoginProvider().let {}
            }

            LoginType.account -> {
                AccountLoginProvider().let {}
            }

            else -> {
            }
        }
    }

    fun login(type: LoginType, fn: (data: Map<String, String>?, throwable: Throwable?) -> Unit) {
        val handler: LoginHandler = when (type) {
            LoginType.gg -> {
                GoogleLogin()
            }

            LoginType.fb -> {
                FacebookLogin()
            }

            LoginType.transfer -> {
                TransferLoginProvider()
            }

            LoginType.account -> {
                AccountLoginProvider()
            }

            else -> {
                // fn receives (null, Exception("not support")) and no handler is created. For
                // example, guest ends up here.
                fn(null, Exception("not support"))
                return
            }
        }
        handler.login(fn)
    }

    fun bindAccount(fn: (linked: Boolean) -> Unit) {
        // A non-null business instance that returns true from showLogoutBindDialog takes over
        // calling fn; otherwise fn(true) is called here.
        if (getDefaultService().showLogoutBindDialog(fn)) return
        fn(true)
    }

    fun checkLinked(fn: (res: Int) -> Unit) {
        // Answers 1 at once when the SDK already has linked accounts. With none, the default
        // service may show its logout dialog and take over fn; otherwise 1 is still returned.
        if (!Stardust_SDK.getLinkedList().isEmpty()) {
            GlobalLogger.debug { linkNotEmptyMessage() }
            fn(1)
            return
        }
        if (getDefaultService().showLogoutDialog(fn)) return
        fn(1)
    }

    companion object LoginTypeChecker : LoginDialogHelper(), LoginSession {

        /**
         * Runs once when the companion is initialized, registering the gg_web and ty schemes with
         * the authorization activity.
         */
        init {
            Stardust_AuthorizationActivity.register("gg_web")
            Stardust_AuthorizationActivity.register("ty")
        }

        /**
         * True for guest, fb, gg, transfer and account. Every other type is false.
         */
        fun supports(type: LoginType): Boolean {
            return when (type) {
                LoginType.guest,
                LoginType.fb,
                LoginType.gg,
                LoginType.transfer,
                LoginType.account -> true

                else -> false
            }
        }
    }
}
