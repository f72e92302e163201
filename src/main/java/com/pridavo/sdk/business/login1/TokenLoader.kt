/*
 * Requests a token from /sdk/user/token when not yet logged in and reports the outcome through
 * sendEvent under the caller's eventId. fetchToken sends the request, and onTokenResponse turns
 * the reply's content into a Data value; an error or missing content sends null instead.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

internal class TokenLoader {

    /**
     * Runs as the request callback; each path ends in exactly one sendEvent, with null meaning
     * failure.
     */
    private fun onTokenResponse(eventId: Int, error: HttpError?, result: HttpResult?) {
        if (error != null) {
            sendEvent(eventId, null)
            return
        }
        val body = result!!.jsonBody!!
        val content = body.getObject("content")
        if (content == null) {
            sendEvent(eventId, null)
            return
        }
        // Missing fields become empty strings and a missing time becomes 0, so a reply with empty
        // content still yields a Data rather than null.
        val apiRegion = content.getStringOrNull("api_region").orEmpty()
        val country = content.getStringOrNull("country").orEmpty()
        val customToken = content.getStringOrNull("firebase_custom_token").orEmpty()
        val time = content.getLongOrNull("time") ?: 0L
        val data = Data(
            region = apiRegion, country = country,
            customToken = customToken, time = time,
        )
        sendEvent(eventId, data)
    }


    /**
     * When already logged in, a null event is sent and no request is made. The retries argument is
     * the request's own; the send itself retries 7 times.
     */
    fun fetchToken(retries: Int, eventId: Int) {
        if (ApiUrls.isLoggedIn()) {
            sendEvent(eventId, null)
            return
        }
        val request = HttpRequest(method = "POST", url = ApiUrls.buildUrl("/sdk/user/token"), retries = retries)
        BusinessApi.request(request, params = emptyMap(), retries = 7) { error: HttpError?, result: HttpResult?, _: Map<String, Any?> ->
            onTokenResponse(eventId, error, result)
        }
    }

    /**
     * customToken holds the reply's firebase_custom_token field.
     */
    data class Data(
        val region: String,
        val country: String,
        val customToken: String,
        val time: Long
    )
}
