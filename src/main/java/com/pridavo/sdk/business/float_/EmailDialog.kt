/*
 * Shows a non-cancelable dialog for a contact email address. Tapping the text copies the address
 * to the clipboard, and the close button is the only way to dismiss the dialog. The layout and its
 * views are looked up by resource name through ImageLoader and ViewLookup.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

/**
 * 邮箱
 */
class EmailDialog {

    companion object {
        private fun dismissDialog(dialog: AlertDialog, v: View?) {
            dialog.dismiss()
        }

        /**
         * Puts email on the primary clip as plain text under the label "label", replacing any
         * earlier clip. No confirmation is shown, and v is not used.
         */
        private fun copyToClipboard(email: String, v: View) {
            val clip = AdContext.activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("label", email)
            clip.setPrimaryClip(clipData)
        }
    }

    /**
     * email serves only as the copied value; this method does not set the text shown in tvEmail.
     */
    fun showEmailDialog(email: String) {
        val builder = AlertDialog.Builder(
            AdContext.activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val contentView = LayoutInflater.from(AdContext.activity).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_float_email_view_layout"), null
        )

        val dialog = builder.create()
        // Back and outside taps are both disabled, so btnClose is the only exit.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(contentView)
        dialog.show()

        val btnClose = ViewLookup.findView(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_float_email_close", contentView
        ) as Button
        btnClose.setOnClickListener { v -> dismissDialog(dialog, v) }

        val tvEmail = ViewLookup.findView(
            AdContext.activity, ImageLoader, AdContext.activity, "tv_float_email_text", contentView
        ) as TextView
        tvEmail.setOnClickListener { v -> copyToClipboard(email, v) }

        // The window can be null, in which case the transparent background and WRAP_CONTENT sizing
        // are skipped.
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
            dialogWindow.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
