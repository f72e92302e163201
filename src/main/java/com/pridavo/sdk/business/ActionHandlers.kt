/*
 * Handles the event registered under ResultCodes.toyoPopup. onToyo reads an encrypted URL ("ty")
 * and an open mode ("o") from the event's JSON, then decrypts the URL with the configured sign
 * key. It either opens the URL at once or first lets YingxiongmaoxiantuanBusiness show a popup. A
 * popup result of 0 opens the URL, and any other result runs the pair's second function instead.
 * The URL opens either in an external ACTION_VIEW intent or in the in-app ChargeWebPage, chosen by
 * the open mode.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.event.postEvent
import android.content.Intent
import android.net.Uri
import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.util.StringCipher
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getStringOrNull
import kotlinx.serialization.json.JsonObject

fun registerHandlers() {
    // onToyo is reached only after this has bound it to the toyoPopup code on the bus.
    getBus().attachHandler("", ReceiverHandler(ResultCodes.toyoPopup, ::onToyo))
}

// The business module may take over the callback; otherwise it is answered with 0 right away.
fun runWithCallback(callback: (Int) -> Unit) {
    if (YingxiongmaoxiantuanBusiness.showToyoPopup(callback)) {
        return
    }
    callback.invoke(0)
}

fun handleResult(openMode: String?, url: String, data: Pair<JsonObject, () -> Unit>, result: Int) {
    // Example: result 0 opens the URL, while result 1 skips it and runs data.second.
    if (result == 0) openUrl(openMode, url) else data.second.invoke()
}

fun dispatchOnToyo(eventCode: Int, data: Pair<JsonObject, () -> Unit>, context: EventHandlerContext) {
    onToyo(eventCode, data, context)
}

// "1" opens the URL in an external viewer, anything else opens the in-app charge page.
fun openUrl(openMode: String?, url: String?) {
    if (!openMode.isNullOrEmpty() && openMode == "1") {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            AdContext.activity!!.startActivity(intent)
        } catch (ex: Throwable) {
            SdkDiagnostics.reportException(ex)
        }
        // Runs whether or not the viewer started. It closes the dialog and reports the charge as
        // ChargeTransactionPending.
        SdkHelper.dismissDialogAsync()
        postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionPending.ordinal)
    } else {
        ChargeWebPage().openChargePage(url.orEmpty())
    }
}

fun onToyo(eventCode: Int, data: Pair<JsonObject, () -> Unit>, context: EventHandlerContext) {
    // "ty" is required, so a missing value throws NullPointerException here.
    val encodedUrl = data.first.getStringOrNull("ty")!!
    val openMode = data.first.getStringOrNull("o")
    val url = StringCipher.decrypt(ApiUrls.config.signKey, encodedUrl).decodeToString()
    // Only an "f" of 1 skips the popup. A missing or different value goes through runWithCallback.
    if (data.first.getLongOrNull("f") == 1L) {
        openUrl(openMode,url)
        return
    }
    runWithCallback {result -> handleResult(openMode, url, data, result)}
}
