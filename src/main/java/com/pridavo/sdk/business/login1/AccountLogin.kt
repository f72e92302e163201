/*
 * Runs account login and registration: login asks the bridge to show its account UI, which hands
 * back an account and password pair plus a register flag, and requestLogin posts them to the login
 * or register endpoint. onLoginResponse turns the result code into a localized error or passes the
 * custom_token to finish. Failures go only to diagnostics and a toast.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.AccountBridge
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.CodedString
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.httpClient
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

object AccountLogin {
    fun login(
        bridge: AccountBridge?,
        finish: (Map<String, String>?, Throwable?) -> Unit
    ) {
        // A missing bridge, or one without account login support, fails at once through finish
        // before any UI is shown.
        if (
            bridge == null || !bridge.supportsAccountLogin()
        ) {
            finish(null, Exception("ui not support account login"))
            return
        }
        bridge.showAccountLogin { acc, registerNew, ret ->
            validateAndRequest(finish, bridge, acc, registerNew, ret)
        }
    }

    private fun validateAndRequest(
        finish: (Map<String, String>?, Throwable?) -> Unit,
        bridge: AccountBridge,
        acc: Pair<String?, String?>,
        registerNew: Boolean,
        ret: (Boolean) -> Unit,
    ) {
        // An empty or null account or password counts as the user cancelling, and no request is
        // sent.
        if (acc.first.isNullOrEmpty() || acc.second.isNullOrEmpty()) {
            finish(null, LocalizedException(TextKey.LoginCancel))
            return
        }
        requestLogin(bridge, acc.first!!, acc.second!!, registerNew, finish, ret)
    }

    fun requestLogin(
        bridge: AccountBridge,
        account: String,
        pwd: String,
        registerNew: Boolean,
        finish: (Map<String, String>?, Throwable?) -> Unit,
        callback: (Boolean) -> Unit,
    ) {
        val path = if (registerNew) "/sdk/user4/account_register" else "/sdk/user4/account_login"
        // The endpoint path is the first argument while the HttpRequest keeps an empty URL; the
        // parameters carry the device id, account and password.
        BusinessApi.request(path, httpClient, HttpRequest("POST", "", 3), buildLoginParams(account, pwd), 3) { error, response, _ ->
            onLoginResponse(registerNew, finish, callback, bridge, account, pwd, error, response)
        }
    }

    fun buildLoginParams(account: String, pwd: String): Map<String, Any> {
        return mapOf(
            "package" to CodedString(ApiUrls.deviceInfo.deviceId),
            "account_id" to CodedString(account),
            "account_pwd" to CodedString(pwd)
        )
    }

    private fun onLoginResponse(
        registerNew: Boolean,
        finish: (Map<String, String>?, Throwable?) -> Unit,
        callback: (Boolean) -> Unit,
        bridge: AccountBridge,
        account: String,
        pwd: String,
        error: HttpError?,
        response: HttpResult?,
    ) {
        try {
            if (error != null) throw Exception(error.msg)
            val json = response!!.jsonBody!!
            // Codes 0, 2, 3 and 4 each throw a localized message; a missing or other code goes on
            // to read content. For example, ret 2 with registerNew true gives the
            // account-already-exists text, while on login it gives the not-exist-or-wrong-password
            // text.
            val ret = json.getLongOrNull("ret")
            if (ret != null && ret == 0L) throw Exception(AppConfigLoader.getLocalizedText(TextKey.LoginFail))
            if (ret != null && ret == 2L) throw Exception(if (!registerNew) AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountNotExistOrPwdError) else AppConfigLoader.getLocalizedText(
                TextKey.LoginFailAccountAlreadyExists))
            if (ret != null && ret == 3L) throw Exception(AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountFormatError))
            if (ret != null && ret == 4L) throw Exception(AppConfigLoader.getLocalizedText(TextKey.LoginFailPasswordFormatError))

            val content = response.jsonBody!!.getObject("content")
                ?: throw Exception("transfer_login content empty")
            val customToken = content.getStringOrNull("custom_token")
            if (customToken.isNullOrEmpty()) throw Exception("transfer_login content invalid")
            // finish gets the token before the UI callback learns of success; on any failure
            // neither finish nor callback runs.
            finish(mapOf("custom_token" to customToken), null)
            callback(true)
            // Only a fresh registration shows the account confirmation, posted to the main thread
            // with the new account and password.
            if (registerNew) {
                ExecutorDispatcher.runOnMainThread {
                    bridge.showAccountConfirm(account to pwd)
                }
            }
        } catch (it : Throwable) {
            SdkDiagnostics.reportException(it)
            // A throwable with no message, such as the NullPointerException of a body that is
            // not JSON, shows the plain login failure text.
            SdkHelper.toastAsync(it.message ?: AppConfigLoader.getLocalizedText(TextKey.LoginFail))
        }
    }
}
