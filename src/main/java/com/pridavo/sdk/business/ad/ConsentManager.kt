/*
 * Runs the Google UMP consent flow and turns each outcome into one integer code passed to a
 * callback. requestConsentInfo updates consent information, loadConsentForm loads a form when one
 * is available, showConsentForm shows it only for consent status 2, and onFormShown reads the
 * status again after the form closes. Codes in the 100s come from the request step, the 200s from
 * loading or a status that needs no form, and the 300s from showing; errors also go to
 * SdkDiagnostics. requestConsent reports only the 300s codes.
 */
package com.pridavo.sdk.business.ad

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader

/**
 * Google UMP consent management.
 */
object ConsentManager {

    fun requestConsent() {
        // With an empty APPLICATION_ID meta-data value the flow is skipped and nothing is
        // reported.
        if (ImageLoader.readMetaData("com.google.android.gms.ads.APPLICATION_ID").isEmpty()) return
        requestConsentInfo(::reportFormResult)
    }

    private fun reportFormResult(code: Int) {
        // Only outcomes where a form was shown or tried are reported; 301 sends tab_a=301, while
        // 100 or 203 send nothing.
        if (code in 300..399) {
            ApiUrls.pushHelper.report("js_consent", mapOf("tab_a" to code))
        }
    }

    fun requestConsentInfo(function: (Int) -> Unit) {
        val params = ConsentRequestParameters.Builder().build()
        // AdContext.activity must be non-null here and in each later step, or the !! throws.
        val consentInfo = UserMessagingPlatform.getConsentInformation(AdContext.activity!!)
        consentInfo.requestConsentInfoUpdate(
            AdContext.activity!!,
            params,
            { loadConsentForm(consentInfo, function) },
            { error -> onRequestError(function, error) }
        )
    }

    private fun onRequestError(function: (Int) -> Unit, error: FormError) {
        SdkDiagnostics.reportException(Exception("consent::request err-${error.message}"))
        function(100)
    }

    private fun loadConsentForm(consentInfo: ConsentInformation, function: (Int) -> Unit) {
        // No form to load: code 101.
        if (!consentInfo.isConsentFormAvailable) { function(101); return }
        UserMessagingPlatform.loadConsentForm(
            AdContext.activity!!,
            { form -> showConsentForm(consentInfo, function, form) },
            { error -> onFormLoadError(function, error) }
        )
    }

    private fun onFormLoadError(function: (Int) -> Unit, error: FormError) {
        SdkDiagnostics.reportException(Exception("consent::load err-${error.message}"))
        function(200)
    }

    private fun showConsentForm(consentInfo: ConsentInformation, function: (Int) -> Unit, form: ConsentForm) {
        GlobalLogger.log { describeLoadState(consentInfo) }
        val status = consentInfo.consentStatus
        // A status outside 0..3 matches no branch, so the callback is never called.
        when (status) {
            3 -> function(201)
            1 -> function(202)
            0 -> function(203)
            2 -> {
                form.show(AdContext.activity!!) { error ->
                    onFormShown(function, consentInfo, error)
                }
            }
        }
    }

    private fun describeLoadState(consentInfo: ConsentInformation): String {
        return "doConsent loadConsentForm-${consentInfo.consentStatus}"
    }

    private fun onFormShown(function: (Int) -> Unit, consentInfo: ConsentInformation, error: FormError?) {
        if (error != null) {
            SdkDiagnostics.reportException(Exception("consent::show err-${error.message}"))
            function(300)
        } else {
            GlobalLogger.log { describeShowState(consentInfo) }
            val status = consentInfo.consentStatus
            // After the form closes, status 3 gives 301 and any other status 302.
            val code: Int = if (status == 3) 301 else 302
            function(code)
        }
    }

    private fun describeShowState(consentInfo: ConsentInformation): String {
        return "doConsent show-${consentInfo.consentStatus}"
    }
}
