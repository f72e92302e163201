/*
 * Opens a full-screen web customer service page inside a DialogFragment. openCustomerService reads
 * the "game_spirit" remote config value and checks the login token, uid and user name. If those
 * pass, it shows CustomerServiceDialog on the main thread, using that value as the fragment tag.
 * onCreateView reads the tag back as the start of the page URL and appends the app id and role
 * details. The page can request a file through onShowFileChooser, which holds the WebView callback
 * until onActivityResult answers it, and can close the dialog by navigating to its own scheme.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.UriCodec
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader

class CustomerService {

    /**
     * If the config value is empty or any of token, uid or user name is null, it only reports an
     * exception and returns, so the dialog is never shown.
     */
    fun openCustomerService() {
        val dialog = CustomerServiceDialog()

        val key = RemoteConfig.getConfig("game_spirit")
        val userInfo = ApiUrls.userInfo
        if(key.isEmpty() || userInfo.getLoginToken() == null || userInfo.getUid() == null || userInfo.getUserName() == null){
            val exception = Exception("game_spirit is empty or user info is null")
            SdkDiagnostics.reportException(exception)

            return
        }

        // Showing a DialogFragment commits a fragment transaction, so it is posted to the main
        // thread, while the checks above run on the caller's thread.
        ExecutorDispatcher.runOnMainThread {
            showDialog(dialog, key)
        }
    }

    companion object {
        /**
         * The key becomes the fragment tag, which onCreateView reads as the URL base.
         * AdContext.activity must be set or the !! throws.
         */
        fun showDialog(dialog: CustomerServiceDialog, key: String?) {
            dialog.show(AdContext.activity!!.fragmentManager, key)
        }
    }

    class CustomerServiceDialog : DialogFragment() {
        /**
         * Holds the WebView's file callback from onShowFileChooser until onActivityResult delivers
         * a result to it.
         */
        private var fileCallback: ValueCallback<Array<Uri>>? = null
        /**
         * Ties the picker started in onShowFileChooser to the check at the top of
         * onActivityResult.
         */
        private val requestCode = 6111

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Removes the title bar; theme 0 keeps the default dialog theme.
            setStyle(STYLE_NO_TITLE, 0)
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Layout and view ids are resolved by name at runtime through ImageLoader rather than
            // through generated resource constants.
            val layoutId = ImageLoader.getLayoutId(
                AdContext.activity!!,
                "stardust_res_yingxiongmaoxiantuan_customer_service"
            )

            val view = LayoutInflater.from(AdContext.activity).inflate(layoutId, null)

            val webView =
                view.findViewById<WebView>(
                    ImageLoader.getViewId(
                        AdContext.activity!!,
                        "wb_customer_service_view"
                    )
                )!!
            // Stays hidden until CustomerServiceWebViewClient.onPageFinished makes it visible, so
            // nothing shows before the first page has loaded.
            webView.visibility = View.GONE

            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    GlobalLogger.log { "webChromeClient open image size=" + fileChooserParams?.acceptTypes?.size }
                    var acceptType = "*/*"
                    if (fileChooserParams != null && fileChooserParams.acceptTypes.isNotEmpty()) {
                        GlobalLogger.log { "webChromeClient open image type=" + fileChooserParams.acceptTypes[0] }
                        acceptType = fileChooserParams.acceptTypes[0]
                    }
                    // Saved before the picker starts so onActivityResult can hand the chosen Uri
                    // back to the page.
                    fileCallback = filePathCallback
                    val intent = buildPickIntent(acceptType)
                    if (intent != null) {
                        startActivityForResult(intent, requestCode)
                    }
                    return true
                }
            }

            webView.webViewClient = CustomerServiceWebViewClient(webView, this)
            val apiConfig = AppConfigLoader.loadAppConfig()
            // This is the "game_spirit" value passed by showDialog, and it becomes the start of
            // the URL.
            val tag = this.tag
            val app_id = UriCodec.encode(apiConfig.appId)

            val gameInfo = ApiUrls.userInfo
            // The !! operators require role id, role name and uid to be set by the time the view
            // is created; only role level has a fallback, "0".
            val role_id = UriCodec.encode(gameInfo.roleId.value!!)
            val user_id = UriCodec.encode(gameInfo.getUid()!!)
            val role_name = UriCodec.encode(gameInfo.roleName.value!!)
            // The server id is not encoded and is joined to the encoded role name with '^' inside
            // the role_name field.
            val server_id = gameInfo.roleServerId.value
            val role_rank = UriCodec.encode(gameInfo.roleLevel.value ?: "0")

            // For tag T, role "Bob" on server 3 at level 10, this gives
            // T&app_id=...&role_id=...&user_id=...&role_name=Bob^3&role_rank=10. The fields follow
            // T directly with '&', and no '?' is added here.
            val uri =
                "$tag&app_id=$app_id&role_id=$role_id&user_id=$user_id&role_name=$role_name^$server_id&role_rank=$role_rank"
            GlobalLogger.log { "xxoo  customerService url=$uri" }

            webView.loadUrl(uri)

            // Transparent so the transparent window background set in onStart shows through around
            // the page.
            webView.setBackgroundColor(Color.TRANSPARENT)

            return view
        }

        /**
         * The dialog's window is available here, so it is made transparent and stretched to fill
         * the screen each time the dialog starts.
         */
        override fun onStart() {
            super.onStart()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            if (window != null) {
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }

        private fun buildPickIntent(acceptType: String?): Intent? {
            var type = if (TextUtils.isEmpty(acceptType)) "*/*" else acceptType
            var action = Intent.ACTION_PICK
            var media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val intent = Intent(action, media)
            intent.setDataAndType(media, type)
            return intent
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
            // A different request code, a cancelled pick or a missing intent answers the callback
            // with null, which the WebView treats as a cancelled selection.
            if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || intent == null) {
                if (fileCallback != null) {
                    fileCallback?.onReceiveValue(null)
                }
                return
            }

            // Only the single Uri in the intent data is passed on, as a one-element array. An
            // empty data string is also answered with null.
            val data = intent.dataString
            if (data == null || data.isEmpty()) {
                fileCallback?.onReceiveValue(null)
                return
            }
            val imageUri = Uri.parse(data)
            if (fileCallback != null) {
                fileCallback?.onReceiveValue(arrayOf(imageUri))
            }
        }


        /**
         * Reveals the WebView once a page finishes and turns navigations to the page's close
         * scheme into a dismiss of the owning dialog.
         */
        class CustomerServiceWebViewClient(
            private val webView: WebView,
            private val dialog: CustomerServiceDialog
        ) : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webView.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Every URL with the custom scheme is consumed with true so the WebView never
                // tries to load it, and only host "pclose" dismisses the dialog. Any other scheme
                // returns false and loads normally inside the WebView.
                val scheme = request?.url?.scheme
                val host = request?.url?.host
                GlobalLogger.log { "dot shouldOverrideUrlLoading scheme=$scheme, host=$host" }
                // The page signals closing through its own scheme
                if (scheme == "f23ed13e") {
                    if (host == "pclose") {
                        dialog.dismiss()
                    }
                    return true
                }
                return false
            }
        }
    }
}
