package com.pridavo.sdk.business

import com.pridavo.sdk.common.event.CallbackMessage
import com.pridavo.sdk.common.event.Event
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.http.ApiDomain
import kotlinx.atomicfu.atomic

val sessionCounter = atomic(0)
val logoutCounter = atomic(0)
/**
 * Because it is lazy, the client and its fallback domain are read from config on first use, not at
 * load.
 */
val httpClient by lazy { createCommonHttpClient() }


// Splits the text into plain parts (key null) and "<{key:value}>" parts, in order.
fun parseTemplate(template: String): List<Pair<String?, String>> {
    // For example, "a<{b:c}>d" gives [(null,"a"),("b","c"),(null,"d")]. Keys are word characters,
    // and values stop at the first "}>". An empty template gives an empty list.
    val regex = Regex("<\\{(\\w+):(.+?)\\}>")
    val result = mutableListOf<Pair<String?, String>>()
    var lastEndIndex = 0

    regex.findAll(template).forEach { matchResult ->
        if (lastEndIndex != matchResult.range.first) {
            val adjacentString = template.substring(lastEndIndex, matchResult.range.first)
            result.add(Pair(null, adjacentString))
        }
        lastEndIndex = matchResult.range.last + 1
        val key = matchResult.groupValues[1]
        val value = matchResult.groupValues[2]
        result.add(Pair(key, value))
    }

    if (lastEndIndex < template.length) {
        val remaining = template.substring(lastEndIndex)
        result.add(Pair(null, remaining))
    }

    return result
}

/**
 * A non-null event counts up and null counts down. Only the 0-to-1 step clears CanLogout, and only a
 * return to 0 sends it, so calls must come in pairs.
 */
public fun eventHookCanNotLogout(event: Event<*, *>?, callback: CallbackMessage?) {
    if (event != null) {
        if (logoutCounter.getAndIncrement() == 0) {
            getBus().unregisterEvents(EventCode.CanLogout.ordinal)
        }
    } else {
        if (logoutCounter.decrementAndGet() == 0) {
            // on the main thread: a logout waiting for it runs there and may show a dialog
            sendEvent(EventCode.CanLogout.ordinal, mainThread = true)
        }
    }
}

/**
 * This uses the same pairing rule: the first session shows the loading dialog, and the last one to
 * end dismisses the dialog.
 */
public fun eventHookLoading(event: Event<*, *>?, callback: CallbackMessage?) {
    if (event != null) {
        if (sessionCounter.getAndIncrement() == 0) {
            SdkHelper.showDialogAsync()
        }
    } else {
        if (sessionCounter.decrementAndGet() == 0) {
            SdkHelper.dismissDialogAsync()
        }
    }
}

fun createCommonHttpClient(): ApiDomain {
    return ApiDomain("common", ApiUrls.apiDomain, ApiUrls.config.fallbackDomain)
}
