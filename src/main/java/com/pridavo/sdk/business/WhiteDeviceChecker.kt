/*
 * Asks the server, from a pool thread, whether this device is on a white list, and reports the
 * answer as a boolean event of the caller's type. The request carries the device id and an
 * analytics log value. The response's content.result is decrypted after dropping its first two
 * characters, split on "_^", and its second field is compared with params["did"].
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.business.init.SdkInitializer
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.util.decrypt
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

object WhiteDeviceChecker {
    fun checkWhiteDeviceAsync(type: Int) {
        ExecutorDispatcher.executeOnPool {
            checkWhiteDevice(type)
        }
    }

    private fun onWhiteDeviceResponse(
        type: Int,
        error: HttpError?,
        result: HttpResult?,
        params: Map<String, Any?>
    ) {
        // A request error counts as not listed and sends false.
        if (error != null) {
            sendEvent(type, false)
            return
        }
        val content = result!!.jsonBody!!.getObject("content")
        val encryptedResult = content?.getStringOrNull("result")
        if (encryptedResult.isNullOrEmpty()) {
            sendEvent(type, false)
            return
        }
        // A null result from decrypt returns without sending any event, so the caller receives
        // neither true nor false.
        val decoded = encryptedResult.substring(2).decrypt()
        if (decoded == null) return
        // A decoded "x_^abc" splits into ["x", "abc"], so "abc" is what must equal params["did"].
        val decodedList = decoded.split("_^")
        if (decodedList != null) {
            if (decodedList[1] == params["did"]) {
                sendEvent(type, true)
            } else {
                sendEvent(type, false)
            }
        }

    }


    private fun checkWhiteDevice(type: Int) {
        // The data string is a comma, the device id, a comma, then the log value or nothing; for
        // device id d1 with no log value it is ",d1,".
        BusinessApi.request(
            HttpRequest("POST", ApiUrls.buildUrl("/sdk/api/checkWhiteDevice"), Int.MAX_VALUE),
            mapOf(
                "data" to CodedString(
                    "," + ApiUrls.deviceInfo.deviceId + "," + (SdkInitializer.analyticsHelper.getLogValue()
                        ?: "")
                )
            ),
            0,
            true
        ) { error, result, params -> onWhiteDeviceResponse(type, error, result, params) }
    }
}
