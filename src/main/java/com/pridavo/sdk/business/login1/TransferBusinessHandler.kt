/*
 * Handles the TransferSave and TransferLoad events. Each one gets a transfer token, checks it, and
 * then posts to a user3 transfer path with the checked token added. The request id is answered
 * with 1 and Success, or 0 and Fail.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

/**
 * Saves the game's data string on the logged-in account and loads it back. Both requests carry the
 * token that checking the account's transfer code gives.
 */
class TransferBusinessHandler : EventSource {
    // fn gets the reply's data, or null when any step failed.
    private fun sendChecked(path: String, params: Map<String, Any?>, fn: (String?) -> Unit) {
        // The steps run in this order, each inside the previous callback. A missing token pair or
        // a missing check stops the chain and gives fn null, so no request is sent.
        TransferHelper.requestTransferToken { kp ->
            if (kp == null) {
                fn(null)
                return@requestTransferToken
            }
            TransferHelper.requestTransferCheck(kp.first, kp.second) { _, check ->
                if (check == null) {
                    fn(null)
                    return@requestTransferCheck
                }
                // Sent with three retries. The checked token is added last, so it replaces any
                // token key in params. A reply without content.data also gives null.
                BusinessApi.request(HttpRequest("POST", ApiUrls.buildUrl(path)), params + ("token" to check.token), 3) { error, result, _ ->
                    fn(if (error == null) result!!.jsonBody?.getObject("content")?.getStringOrNull("data") else null)
                }
            }
        }
    }

    private fun callTransferSave(requestId: Int, d: String, context: EventHandlerContext) {
        sendChecked("/sdk/user3/transfer_save", mapOf("data" to d)) {
            // A save counts as done only when the reply carries a data string.
            if (it == null) postEvent(requestId, 0, TextKey.Fail.ordinal) else postEvent(requestId, 1, TextKey.Success.ordinal)
        }
    }

    private fun callTransferLoad(requestId: Int, data: Any?, context: EventHandlerContext) {
        sendChecked("/sdk/user3/transfer_load", mapOf()) {
            // The loaded string is passed on with Success.
            if (it == null) postEvent(requestId, 0, TextKey.Fail.ordinal) else postEvent(requestId, 1, TextKey.Success.ordinal, it)
        }
    }

    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            EventHandler(EventCode.TransferSave.ordinal, this::callTransferSave).addEvents(EventCode.Login.ordinal),
            EventHandler(EventCode.TransferLoad.ordinal, this::callTransferLoad).addEvents(EventCode.Login.ordinal)
        )
}
