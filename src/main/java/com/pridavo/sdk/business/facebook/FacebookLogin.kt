/*
 * Logs in through the Facebook SDK. A cached token that has not expired is returned at once;
 * otherwise the finish callback is parked in a shared slot and the SDK login screen is launched.
 * LoginCallback, registered once on the shared callback manager, later takes the parked callback
 * out of the slot. It reports either the token as an "access_token" map or an error, so results
 * arrive only if activity results are passed on to FacebookCallbackManager.onActivityResult.
 */
package com.pridavo.sdk.business.facebook

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.login1.LoginHandler
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.logger.ClassLogger
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class FacebookLogin : LoginHandler {

    companion object {
        private val logger = ClassLogger(FacebookLogin::class)

        /**
         * The first access registers LoginCallback with LoginManager, so registration happens once
         * per process. The slot holds at most one pending callback.
         */
        private val pendingCallback: AtomicRef<((AccessToken?, Throwable?) -> Unit)?> by lazy {
            LoginManager.getInstance().registerCallback(FacebookCallbackManager.getCallbackManager(), LoginCallback())
            atomic(null)
        }

        /**
         * A non-null e wins. Otherwise accessToken must be non-null, which holds on the success
         * path.
         */
        private fun notifyLoginResult(
            finish: (result: Map<String, String>?, e: Throwable?) -> Unit,
            accessToken: AccessToken?,
            e: Throwable?
        ) {
            if (e != null) {
                finish(null, e)
            } else {
                finish(mapOf("access_token" to accessToken!!.token), null)
            }
        }
    }

    override fun logout() {
        LoginManager.getInstance().logOut()
    }

    override fun login(finish: (result: Map<String, String>?, e: Throwable?) -> Unit) {
        val currentAccessToken = AccessToken.getCurrentAccessToken()
        if (currentAccessToken != null && !currentAccessToken.isExpired) {
            finish(mapOf("access_token" to currentAccessToken.token), null)
            return
        }
        // Picked up by LoginCallback once the Facebook login finishes
        pendingCallback.value = { accessToken, e -> notifyLoginResult(finish, accessToken, e) }

        LoginManager.getInstance().logInWithReadPermissions(
            AdContext.activity!!,
            mutableListOf("public_profile", "email")
        )
    }

    class LoginCallback : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            logger.log { "login success" }
            // getAndSet(null) removes the callback, so each pending login is completed at most
            // once even if more events arrive.
            val mCallbackRef = pendingCallback.getAndSet(null)
            mCallbackRef?.invoke(result.accessToken, null)
        }

        override fun onCancel() {

            logger.log { "login cancel" }

            val mCallbackRef = pendingCallback.getAndSet(null)

            // Cancellation reaches finish as a LocalizedException with TextKey.LoginCancel, not as
            // a null result.
            mCallbackRef?.invoke(null, LocalizedException(TextKey.LoginCancel))
        }

        override fun onError(error: FacebookException) {

            logger.log(error) { "login error" }

            val mCallbackRef = pendingCallback.getAndSet(null)

            mCallbackRef?.invoke(null, error)
        }
    }
}
