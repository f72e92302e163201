/*
 * Describes an HTTP request as mutable state: method, base URL, query, body, headers and redirect
 * flag. Builder-style setters change this same instance and return it. buildUrl joins the base URL
 * and query, and copy makes a new request with another URL that carries over the rest.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.HttpDefaults
import com.pridavo.sdk.common.acceptLanguage
import kotlinx.atomicfu.atomic

class HttpRequest(
    val method: String,
    url: String,
    val retries: Int = 1,
    val timeoutMs: Long = HttpDefaults.defaultTimeoutMs(),
) {
    val urlRef = atomic(url)
    val queryRef = atomic<String?>(null)
    val bodyRef = atomic<Any?>(null)
    /**
     * Accept-Language is filled in at construction, so every request starts with it.
     */
    val headers = mutableMapOf(
        "Accept-Language" to acceptLanguage(),
    )
    val followRedirects = atomic(false)

    fun withRawQuery(raw: String) = apply {
        queryRef.value = raw
    }

    fun withFollowRedirects(value: Boolean) = apply {
        followRedirects.value = value
    }

    fun withBody(body: Any) = apply {
        bodyRef.value = body
    }

    fun withHeaders(vararg pairs: Pair<String, String?>) = apply {
        for ((k, v) in pairs) {
            // A null value removes the header instead of storing it.
            if (v != null) headers[k] = v else headers.remove(k)
        }
    }

    fun withQuery(params: Map<String, Any?>) = apply {
        // Replaces any earlier query, raw or built; keys go unencoded because buildQuery defaults
        // to raw.
        val encoded = buildQuery(params)
        queryRef.value = encoded
    }

    fun buildUrl(): String {
        val base = urlRef.value
        val q = queryRef.value ?: return base
        // Base "/a?x=1" with query "y=2" gives "/a?x=1&y=2".
        val sep = if ('?' in base) '&' else '?'
        return "$base$sep$q"
    }

    fun copy(url: String) = HttpRequest(
        method = this.method,
        url = url,
        retries = retries,
        timeoutMs = timeoutMs,
    ).apply {
        this.followRedirects.value = this@HttpRequest.followRedirects.value
        this.queryRef.value = this@HttpRequest.queryRef.value
        this.bodyRef.value = this@HttpRequest.bodyRef.value
        // putAll overwrites the fresh Accept-Language, but if the source had removed that header
        // the copy still has the default.
        this.headers.putAll(this@HttpRequest.headers)
    }
}
