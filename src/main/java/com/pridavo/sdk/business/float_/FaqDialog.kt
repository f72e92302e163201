/*
 * Shows a non-cancelable dialog that fills the window and holds a WebView loading the given FAQ
 * url. The close button is the only way out, since back and outside taps are disabled.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

/**
 * 常见问题
 */
class FaqDialog {

    companion object {
        private fun dismissDialog(dialog: AlertDialog, v: View?) {
            dialog.dismiss()
        }
    }

    fun showFaqDialog(url: String) {
        val builder = AlertDialog.Builder(
            AdContext.activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val contentView = LayoutInflater.from(AdContext.activity).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_float_faq_view_layout"), null
        )

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(contentView)
        dialog.show()

        val btnClose = ViewLookup.findView(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_float_faq_close", contentView
        ) as Button
        btnClose.setOnClickListener { v -> dismissDialog(dialog, v) }

        val contentWeb = ViewLookup.findView(
            AdContext.activity, ImageLoader, AdContext.activity, "wv_float_faq_content", contentView
        ) as WebView
        // JavaScript is enabled for the loaded page. A plain WebViewClient keeps link navigation
        // inside this WebView instead of handing it to another app.
        contentWeb.settings.javaScriptEnabled = true
        contentWeb.webViewClient = WebViewClient()
        contentWeb.loadUrl(url)

        // Unlike the other dialogs in this package, this window fills its parent and gets a white
        // background, giving the web content an opaque backdrop. When window is null, this sizing
        // is skipped.
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            dialogWindow.setGravity(Gravity.CENTER)
            dialogWindow.setBackgroundDrawableResource(android.R.color.white)
        }
    }
}
