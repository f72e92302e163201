/*
 * Posts the caller's event map to the down endpoint and hands back, per event, the returned
 * version and data. It hands back null instead when the request fails or the reply has no content
 * object.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.toJsonElement2
import kotlinx.serialization.json.JsonObject

class DownRequest {

    fun requestDown(events: Map<String, String>, fn: (Map<String, Pair<String, String>>?) -> Unit) {
        val url = ApiUrls.buildUrl("/sdk/api1/down")
        val req = HttpRequest("POST", url)
        // The events map is encoded as one JSON string in the "events" form field.
        val postPayload = mapOf("events" to events.toJsonElement2().toString())

        BusinessApi.request(req, postPayload, 2) { error, result, _ ->
            if (error != null) {
                fn(null)
            } else {
                val jsonBody = result!!.jsonBody!!
                val content = jsonBody.getObject("content")
                if (content == null) {
                    SdkDiagnostics.reportException(SdkException("requestDown_fail", "content empty"))
                    fn(null)
                    return@request
                }
                // Keep only entries that carry a non-empty version.
                fn(content.mapNotNull {
                    // Entries that are not objects or that lack a version are skipped. A missing d
                    // becomes an empty string, so {"v":"4"} yields ("4", "").
                    val obj = it.value as? JsonObject ?: return@mapNotNull null
                    val v = obj.getStringOrNull("v")
                    val d = obj.getStringOrNull("d") ?: ""
                    if (v.isNullOrEmpty()) return@mapNotNull null
                    it.key to (v to d)
                }.toMap())
            }
        }
    }
}
