package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.toJsonElement2
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The transport: every request of the SDK is sent here, on OkHttp's threads.
 */
object HttpClient {
    private val client by lazy { OkHttpClient() }

    /**
     * retryCheck turns each answer into an error or null; an error is retried while retries
     * remain, then handed to complete.
     */
    fun send(
        req: HttpRequest,
        complete: (HttpError?, HttpResult?) -> Unit,
        retryCheck: (HttpError?, HttpResult?) -> HttpError? = ::httpRetryCheckErrorStatus,
        retries: Int = req.retries,
    ) {
        val finish = { error: HttpError?, result: HttpResult? ->
            val checked = retryCheck(error, result)
            if (checked != null && retries > 0) send(req, complete, retryCheck, retries - 1)
            else complete(checked, result)
        }
        val body = req.bodyRef.value as RequestBody? ?: if (req.method == "GET") null else ByteArray(0).toRequestBody()
        val request = Request.Builder().url(req.buildUrl()).method(req.method, body)
            .apply { req.headers.forEach { (k, v) -> header(k, v) } }.build()
        client.newBuilder().followRedirects(req.followRedirects.value)
            .callTimeout(req.timeoutMs, TimeUnit.MILLISECONDS).build()
            .newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    finish(HttpError(-1, e.toString(), ErrorType.HTTP), null)

                override fun onResponse(call: Call, response: Response) = finish(null, OkHttpResponse(response, false))
            })
    }

    /**
     * params go in the query of a GET, else in the body (a form, or JSON when jsonBody is set).
     * complete gets the params back.
     */
    fun request(
        req: HttpRequest,
        params: Map<String, Any?>,
        retries: Int,
        jsonBody: Boolean = false,
        complete: (HttpError?, HttpResult?, Map<String, Any?>) -> Unit,
    ) {
        if (req.method == "GET") req.withQuery(params)
        else req.withBody(
            if (jsonBody) params.toJsonElement2().toString().toRequestBody("application/json".toMediaType())
            else FormBuilder(params).build()
        )
        send(req, { error, result -> complete(error, result, params) }, retries = retries)
    }
}
