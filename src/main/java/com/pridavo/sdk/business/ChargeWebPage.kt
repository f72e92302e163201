/*
 * Shows a charge page in a full-screen, transparent dialog and turns the page's final redirect
 * into a charge event. openChargePage answers an empty URL with a failure event; otherwise it
 * shows a ChargeDialogFragment on the main thread with the URL as the fragment tag. onCreateView
 * reads that tag back and loads it into a WebView that stays hidden until a page finishes.
 * ChargeWebViewClient watches navigations to host "ty", maps its "ret" query value to a success,
 * cancel, pending or failure event and closes the dialog, and cancelling the dialog directly also
 * posts the cancel event.
 */
package com.pridavo.sdk.business

import android.os.Bundle
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridavo.sdk.business.charge.ChargeUnfinishManager
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader

class ChargeWebPage {

    class ChargeDialogFragment : DialogFragment() {

        /**
         * A cancelled dialog has no redirect to read, so it reports the same cancel event as
         * ret=2.
         */
        override fun onCancel(dialog: DialogInterface?) {
            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionCancel.ordinal)
            super.onCancel(dialog)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setStyle(STYLE_NO_TITLE, 0)
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // AdContext.activity must be set before the dialog is created; the !! throws
            // otherwise.
            val layoutId = ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_toyo_dialog")
            val view = LayoutInflater.from(AdContext.activity).inflate(layoutId, null)
            val wv =
                ViewLookup.findView<WebView>(AdContext.activity, ImageLoader, AdContext.activity, "ty_wv_main", view)
            // Stays hidden until ChargeWebViewClient.onPageFinished makes it visible, so the
            // dialog does not show the page while it is still loading.
            wv.visibility = View.GONE

            val webSettings = wv.settings
            webSettings.javaScriptEnabled = true
            wv.webViewClient = ChargeWebViewClient(wv, this)
            // tag is the URL that openChargePage passed to show().
            wv.loadUrl(tag)

            wv.setBackgroundColor(Color.TRANSPARENT)
            return view
        }


        override fun onStart() {
            super.onStart()
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Transparent background plus MATCH_PARENT in both directions lets the web page fill
            // the whole screen.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }


        class ChargeWebViewClient(private val wv: WebView, val chargeDialogFragment: ChargeDialogFragment) :
            WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                wv.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                val scheme = request?.url?.scheme
                val host = request?.url?.host
                val path = request?.url?.path
                val port = request?.url?.port
                val query = request?.url?.query
                val queryParam = request?.url?.getQueryParameter("ret")

                GlobalLogger.log { "ty scheme=$scheme, host=$host, path=$path, port=$port, query=$query, queryParam=$queryParam" }
                // Only navigations to host "ty" are intercepted; any other URL returns false and
                // the WebView loads it normally.
                if (host == "ty") {
                    // A missing ret becomes "0" and falls to the failure branch; for example
                    // ...?ret=3 posts the pending event and starts ChargeUnfinishManager unless
                    // consolidated mode is on.
                    val queryParam = request?.url?.getQueryParameter("ret") ?: "0"
                    //0:fail 1:success 2:cancel 3:doing
                    when (queryParam) {
                        "1" -> {
                            // Success and pending both start ChargeUnfinishManager outside
                            // consolidated mode; cancel and failure do not.
                            if (!ApiUrls.config.isConsolidatedMode)
                                ChargeUnfinishManager.start()
                            postEvent(EventCode.Charge.ordinal, 1, TextKey.Success.ordinal)
                        }

                        "2" ->
                            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionCancel.ordinal)

                        "3" -> {
                            if (!ApiUrls.config.isConsolidatedMode)
                                ChargeUnfinishManager.start()
                            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionPending.ordinal)
                        }

                        else ->
                            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionFail.ordinal)
                    }
                    // Every ret value ends here: the dialog closes, and returning true keeps the
                    // WebView from loading the ty URL itself.
                    chargeDialogFragment.dismissAllowingStateLoss()
                    return true
                }

                return false
            }
        }
    }

    fun openChargePage(url: String) {
        SdkHelper.dismissDialogAsync()
        val chargeDialogFragment = ChargeDialogFragment()
        // An empty URL never opens the dialog; it is reported as an exception and answered at once
        // with a failure event.
        if (url.isEmpty()) {
            SdkDiagnostics.reportException(Exception("ty url is empty"))
            postEvent(
                EventCode.Charge.ordinal,
                0,
                TextKey.ChargeTransactionFail.ordinal
            )
            return
        }
        // Showing must happen on the main thread; the url becomes the fragment tag, which
        // onCreateView loads.
        ExecutorDispatcher.runOnMainThread {

            chargeDialogFragment.show(AdContext.activity!!.fragmentManager, url)
        }

    }
}
