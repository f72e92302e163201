/*
 * Helpers layered on HttpClient.send. They check response status and the API "ret" field, and
 * follow a server-requested region switch by resending once to the new region URL. They also
 * follow 301/302 Location headers while retries remain, and flatten nested maps and lists into
 * query strings. Callers pass a completion callback that receives either an error or a response.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.currentTimeMillis
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun remainingDelay(timeoutMs: Long, startMs: Long): Duration {
    // Never below 10 s: with timeout 30000 and 25000 elapsed, 5000 is clamped up to 10000 ms.
    return maxOf(timeoutMs - (currentTimeMillis() - startMs), 10_000L).toDuration(DurationUnit.MILLISECONDS)
}

fun httpRetryCheckErrorStatus(error: HttpError?, response: HttpResult?): HttpError? {
    if (error != null) return error
    // Statuses 200–399 pass; when error is null the response must be non-null or the !! throws.
    return if (response!!.statusCode in 200..399) null
    else HttpError(response.statusCode, "HTTPStatusError", ErrorType.CHECK)
}

fun httpRetryCheckApi(error: HttpError?, response: HttpResult?): HttpError? {
    val baseError = httpRetryCheckErrorStatus(error, response)
    if (baseError != null) return baseError
    val json = response!!.jsonBody
    if (json == null) return HttpError(-1, "body not json - ${response.payload}", ErrorType.CHECK)
    // A missing "ret" defaults to 0 and so counts as failure; any nonzero value passes.
    val ret = json.getLong("ret", 0L)
    if (ret == 0L) return HttpError(-1, "body - ${response.payload}", ErrorType.CHECK)
    return null
}

fun internalHttpPostRedirectRegion(
    complete: (HttpError?, HttpResult?) -> Unit,
    redirect: Redirect,
    req: HttpRequest,
    path: String,
    responseCheck: (HttpError?, HttpResult?) -> HttpError?,
): (HttpError?, HttpResult?) -> Unit = { error: HttpError?, response: HttpResult? ->
    if (error != null) {
        complete(error, null)
    } else {
        // Throws if the response or its JSON body is null.
        val json = response!!.jsonBody!!
        val content = json.getObject("content")
        if (content == null) {
            complete(null, response)
        } else {
            val redirectRegion = content.getStringOrNull("redirect_api_region")
            GlobalLogger.debug(tag = "httpPostRedirectRegion") {
                "path=$path,redirect_api_region=$redirectRegion"
            }
            if (redirectRegion.isNullOrEmpty()) {
                complete(null, response)
            } else {
                // The server asked for another region: remember it and resend there
                redirect.setRegion(redirectRegion)
                // The copy keeps method, headers, query and body. The resend uses the plain
                // complete, so a second redirect_api_region reply is not followed.
                val realReq = req.copy(url = redirect.buildUrl(path))
                HttpClient.send(realReq, complete, responseCheck)
            }
        }
    }
}


fun httpPostWithRegion(
    path: String,
    redirect: Redirect,
    req: HttpRequest,
    complete: (HttpError?, HttpResult?) -> Unit,
    responseCheck: (HttpError?, HttpResult?) -> HttpError? = ::httpRetryCheckApi,
) {
    // The URL is set from the current region, so a stored redirect is applied from the first
    // request on.
    req.urlRef.value = redirect.buildUrl(path)
    val innerComplete = internalHttpPostRedirectRegion(complete, redirect, req, path, responseCheck)
    HttpClient.send(req, innerComplete, responseCheck)
}

fun internalHttpRetry(
    retries: Int,
    followRedirect: Boolean,
    req: HttpRequest,
    complete: ((error: HttpError?, response: HttpResult?) -> Unit)?,
) {
    HttpClient.send(req, {
        error: HttpError?, response: HttpResult? ->
        if (error != null) {
            complete?.invoke(error, null)
        } else {
            val code = response!!.statusCode
            // A 301 is followed only when followRedirect is false; a 302 is followed whenever
            // retries remain. With retries=1, a second 302 goes to complete unchanged.
            val needRedirect = (code == 301 && !followRedirect && retries > 0) ||
                    (code == 302 && retries > 0)
            if (needRedirect) {
                val location = response.getHeader("Location")
                if (!location.isNullOrEmpty()) {
                    // The copy keeps the old query, which buildUrl appends to the Location URL
                    // again.
                    internalHttpRetry(
                        retries - 1, followRedirect, req.copy(location), complete,
                    )
                } else {
                    SdkDiagnostics.reportException(
                        Exception("http location empty-${response.statusCode}"),
                    )
                    complete?.invoke(HttpError(-2, "Location empty", ErrorType.HTTP), null)
                }
            } else complete?.invoke(error, response)
        }
    }, ::httpRetryCheckErrorStatus)
}

// Maps expand to prefix[key], lists to prefix[]
fun appendQueryParam(value: Any?, out: MutableList<String>, prefix: String) {
    when {
        value == null -> {}
        value is Map<*, *> -> {
            // Prefix "a" with {b:1} gives "a[b]=1", and [1,2] gives "a[]=1&a[]=2". Null keys and
            // null values are dropped, map keys are encoded, and the prefix is not re-encoded.
            value.forEach { (k, v) -> if (k != null) appendQueryParam(v, out, "$prefix[${UriCodec.encode(k.toString())}]") }
        }
        value is List<*> -> {
            value.forEach { item -> appendQueryParam(item, out, "$prefix[]") }
        }
        else -> out.add("$prefix=${UriCodec.encode(value.toString())}")
    }
}

fun buildQuery(params: Map<String, Any?>, raw: Boolean = true): String {
    val pairs = mutableListOf<String>()
    params.forEach { (k, v) ->
        val key = if (!raw) UriCodec.encode(k) else k
        appendQueryParam(v, pairs, key)
    }
    return pairs.joinToString("&")
}
