package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.common.http.HttpRequest

/**
 * The flow client: posts to the server's /flowsdk paths as JSON. A report is a named event posted
 * to /flowsdk/event as {event, data}.
 */
class PushClient {
    fun post(path: String, params: Map<String, Any?>, retryCount: Int = 0) {
        BusinessApi.request(HttpRequest("POST", ApiUrls.buildUrl(path)), params, retryCount, true) { error, _, _ ->
            if (error != null) PushLogger.log("$path failed: $error")
        }
    }

    /**
     * priority: how many times a failed report is sent again.
     */
    fun report(name: String, data: Map<String, Any?>, priority: Int = 0) {
        post("/flowsdk/event", mapOf("event" to name, "data" to data), priority)
    }
}
