package com.pridavo.sdk.business

import com.pridavo.sdk.common.DeviceIds
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.http.Redirect

/**
 * The business requests to the SDK server. Each carries the device id, a time that replies echo
 * back and, once logged in, the account key as token unless the params give one; coded values go
 * out encoded. complete also gets the params that were sent.
 */
object BusinessApi {
    fun request(
        request: HttpRequest,
        params: Map<String, Any?>,
        retries: Int,
        jsonBody: Boolean = false,
        complete: (HttpError?, HttpResult?, Map<String, Any?>) -> Unit
    ) {
        val account = ApiUrls.userInfo.getAccountKey()?.let { mapOf("token" to it) } ?: emptyMap()
        val sent = account + params.mapValues { (_, v) -> if (v is CodedString) v.encoded else v } + mapOf(
            "did" to DeviceIds.deviceId(),
            "time" to (System.currentTimeMillis() / 1000).toString()
        )
        HttpClient.request(request, sent, retries, jsonBody, complete)
    }

    /**
     * Sends to path on the client's host.
     */
    fun request(
        path: String,
        client: Redirect,
        req: HttpRequest,
        params: Map<String, Any?>,
        retry: Int,
        handler: (HttpError?, HttpResult?, Map<String, Any?>) -> Unit
    ) {
        req.urlRef.value = client.buildUrl(path)
        request(req, params, retry, complete = handler)
    }

    /**
     * A reply's "data" field: values joined by commas.
     */
    fun splitData(data: String): List<String> = data.split(",")
}
