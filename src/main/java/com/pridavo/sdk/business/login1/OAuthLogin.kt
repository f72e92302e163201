/*
 * Builds a signed OAuth authorization URL and later asks the server for the login result tied to
 * it. createOAuthParams appends the state and redirect URI to the caller's endpoint and returns
 * the URL with a fresh nonce. startOAuthLogin posts that nonce with the state type, and
 * handleLoginResponse turns the reply into a status code and string map delivered on the main
 * thread.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.httpClient
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.http.UriCodec
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.md5OfString
import com.pridavo.sdk.common.util.randomString
import com.pridavo.sdk.common.util.toStringOrNull

internal class OAuthLogin {

    /**
     * The endpoint is appended to in place with a leading '&', so it must already contain a query
     * string; the returned nonce and the same stateType must then be passed to startOAuthLogin.
     */
    fun createOAuthParams(stateType: String, endpoint: StringBuilder): Map<String, String> {
        val nonce = 32.randomString()
        val str = nonce + "^" + SdkHelper.getPrivacyUrl() + "^" + SdkHelper.getTermsUrl() + "^" + stateType
        val secret = ApiUrls.config.signKey
        // The state is the four fields joined by '^', plus an MD5 of those fields followed by the
        // sign key, so the server can check them; only the hash enters the URL, never the key.
        endpoint.append("&state=" + UriCodec.encode(str + "^" + (str + secret).md5OfString()))
        endpoint.append("&redirect_uri=" + UriCodec.encode(httpClient.buildUrl("/sdk/user2/oauth_redirect")))
        GlobalLogger.debug { oauthUrlLogMessage(endpoint) }
        return mapOf("url" to endpoint.toString(), "nonce" to nonce)
    }

    fun startOAuthLogin(stateType: String, nonce: String, fn: (Int, Map<String, String>?) -> Unit) {
        BusinessApi.request(
            request = HttpRequest("POST", httpClient.buildUrl("/sdk/user2/oauth_login")),
            params = mapOf(
                "state_type" to stateType,
                "nonce" to nonce
            ),
            retries = 3
        ) { error: HttpError?, result: HttpResult?, _: Map<String, Any?> ->
            handleLoginResponse(fn, error, result)
        }
    }


    companion object {
        private fun handleLoginResponse(fn: (Int, Map<String, String>?) -> Unit, error: HttpError?, result: HttpResult?) {
            if (error != null) {
                ExecutorDispatcher.runOnMainThread { notifyFailure(fn) }
                return
            }
            val body = result!!.jsonBody!!
            // A ret of 2 is reported as pending (code 2); any other ret falls through to the
            // content check, so a non-2 ret that carries content counts as success.
            val retCode: Long = body.getLongOrNull("ret")!!
            if (retCode == 2L) {
                ExecutorDispatcher.runOnMainThread { notifyPending(fn) }
                return
            }
            val content = body.getObject("content")
            if (content == null) {
                ExecutorDispatcher.runOnMainThread { notifyNoContent(fn) }
                return
            }
            // Each content value becomes a string, and values that toStringOrNull turns into null
            // become an empty string.
            val data = content.entries.associate { (key, jsonEl) ->
                key to (jsonEl.toStringOrNull() ?: "")
            }
            ExecutorDispatcher.runOnMainThread { notifySuccess(fn, data) }
        }

        private fun notifySuccess(fn: (Int, Map<String, String>?) -> Unit, data: Map<String, String>) {
            fn(1, data)
        }

        private fun notifyFailure(fn: (Int, Map<String, String>?) -> Unit) {
            fn(0, null)
        }

        /**
         * Gives the same (0, null) as notifyFailure, so callers cannot tell missing content from a
         * request error.
         */
        private fun notifyNoContent(fn: (Int, Map<String, String>?) -> Unit) {
            fn(0, null)
        }

        private fun notifyPending(fn: (Int, Map<String, String>?) -> Unit) {
            fn(2, null)
        }

        private fun oauthUrlLogMessage(sb: StringBuilder): String {
            return "createOAuthUrl,url=$sb"
        }
    }
}
