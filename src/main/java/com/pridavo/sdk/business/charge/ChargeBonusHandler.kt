/*
 * Requests the user's charge bonus orders from the server, turns each returned order into a
 * dispatched transaction, and then posts a success or failure ChargeBonus event. requestBonus
 * records the uid, registers a bus handler and fires the HTTP request. handleBonusResponse checks
 * the reply and sends the decoded list, or null, to that handler's id. handleBonusEvent then
 * consumes the list. start separately subscribes onBonusChanged, on the main thread, to the
 * ChargeBonus event code.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.requestEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.wrapAsSdkException

object ChargeBonusHandler {
    fun start() {
        ExecutorDispatcher.postOnMain { registerBonusListener() }
    }

    internal fun requestBonus(notify: ChargeNotifier) {
        // Captured before the request so that handleBonusEvent can reject results that arrive
        // after the user has switched or logged out.
        val uid = ApiUrls.userInfo.getUid()
        // The response handler delivers its result through the handler registered here.
        val handlerId = getBus().registerHandler(1) { code, params: List<String>?, context ->
            handleBonusEvent(uid, notify, code, params, context)
        }
        BusinessApi.request(
            HttpRequest("POST", ApiUrls.buildUrl("/sdk/api/bonus")),
            emptyMap(),
            6
        ) { error, result, params ->
            handleBonusResponse(handlerId, error, result, params)
        }
    }
}

private fun registerBonusListener() {
    requestEvent(EventCode.ChargeBonus.ordinal, ::onBonusChanged)
}

/**
 * Only logs the event code; the orders themselves are applied in handleBonusEvent.
 */
private fun onBonusChanged(code: Int, params: String, context: Any?) {
    GlobalLogger.debug { "HandlerBonus ret - $code" }
}

/**
 * code is the handler id from requestBonus, not an HTTP status. Each path ends in a sendEvent to
 * it, with the decoded list on success and null on any error.
 */
private fun handleBonusResponse(code: Int, error: HttpError?, result: HttpResult?, params: Map<String, Any?>) {
    if (error != null) {
        sendEvent(code, null)
        return
    }
    // Catching Throwable means a missing body (the !! operators), a missing field and a failed
    // check all produce the same null result plus a diagnostic report.
    try {
        val data = result!!.jsonBody!!
        val content = data.getObject("content")
        if (content == null) {
            throw Exception("content empty")
        }
        val message = content.getStringOrNull("data")
        if (message == null) {
            throw Exception("content[data] empty")
        }
        val decoded = BusinessApi.splitData(message)
        GlobalLogger.info { "HandlerBonus - $decoded" }
        // The list must be a time entry followed by whole order/product pairs. For example, [time,
        // o1, p1, o2, p2] has size 5, while an even size would leave an order without its product.
        if (decoded.size % 2 != 1) {
            throw Exception("content[data] not odd")
        }
        // The first entry must equal the time value in the request params, which ties the reply to
        // this request.
        if (decoded[0] != params["time"]) {
            throw Exception("content[data] time invalid")
        }
        sendEvent(code, decoded)
    } catch (err: Throwable) {
        SdkDiagnostics.reportException(err.wrapAsSdkException("HandlerBonus resp err"))
        sendEvent(code, null)
    }
}

private fun handleBonusEvent(
    uid: String?,
    notifier: ChargeNotifier,
    code: Int,
    params: List<String>?,
    context: EventHandlerContext
) {
    val currentUid = ApiUrls.userInfo.getUid()
    // A uid that is null, empty or different from the one captured at request time counts as a
    // changed user, and no orders are applied.
    if (currentUid == null || currentUid.isEmpty() || currentUid != uid) {
        SdkDiagnostics.reportException(SdkException("HandlerBonus uid changed"))
        postEvent(EventCode.ChargeBonus.ordinal, 0, TextKey.Fail.ordinal)
        return
    }
    if (params == null) {
        postEvent(EventCode.ChargeBonus.ordinal, 0, TextKey.Fail.ordinal)
        return
    }
    if (params.size > 1) {
        // After the leading time entry, the list holds order and product pairs.
        var index = 1
        while (index < params.size) {
            val orderId = params[index]
            // index + 1 stays in bounds because only odd-sized lists arrive here. With size 5, the
            // loop reads indices 1 and 2, then 3 and 4.
            val product = params[index + 1]
            GlobalLogger.info { "HandlerBonus orderSn=$orderId, product=$product" }
            val transaction = SingleOrderTransaction(orderId, product)
            val env = transaction.buildResult(currentUid)
            transaction.applyResult(env)
            notifier.dispatch(transaction, env)
            index += 2
        }
    }
    // Also reached when the list holds only the time entry, so a reply with no orders still counts
    // as success.
    postEvent(EventCode.ChargeBonus.ordinal, 1, TextKey.Success.ordinal)
}
