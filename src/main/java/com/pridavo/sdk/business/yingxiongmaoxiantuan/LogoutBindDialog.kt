/*
 * Shows a modal dialog offering to link a Google or Facebook account through Stardust_SDK.link, or
 * to close. Each button ends by calling the Boolean callback and then dismissing the dialog. Close
 * reports false, and each link button reports whether the link result code was 1.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

class LogoutBindDialog {
    fun show(callback: (Boolean) -> Unit) {
        val dialog: AlertDialog =
            AlertDialog.Builder(AdContext.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
                .create()
        // Back presses and outside taps are disabled, leaving the three buttons as the only ways
        // to end the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val dialogView = LayoutInflater.from(AdContext.activity!!).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_logout_bind_dialog"),
            null
        )
        dialog.setView(dialogView)

        // 关闭按钮
        val btnClose = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_close", dialogView) as Button
        btnClose.setOnClickListener {
            onCloseClick(callback, dialog, it)
        }
        // 绑定谷歌账号按钮
        val btnBindGG = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_bind_account_gg", dialogView) as Button
        btnBindGG.setOnClickListener {
            onBindGoogleClick(callback, dialog, it)
        }
        // 绑定脸书账号按钮
        val btnBindFB = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_bind_account_fb", dialogView) as Button
        btnBindFB.setOnClickListener {
            onBindFacebookClick(callback, dialog, it)
        }
        // Listeners are attached even when the activity is finishing, but in that case the dialog
        // is never shown.
        if (AdContext.activity!!.isFinishing) return
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        private fun onBindFacebookClick(
            callback: (Boolean) -> Unit,
            dialog: AlertDialog,
            it: View
        ) {
            // The dialog stays open while the link runs and is dismissed only when the result
            // arrives, whatever the code. msg and data are ignored.
            Stardust_SDK.link("fb") { code: Int, msg: String, data: Any? ->
                callback.invoke(code == 1)
                dialog.dismiss()
            }
        }

        private fun onBindGoogleClick(
            callback: (Boolean) -> Unit,
            dialog: AlertDialog,
            it: View
        ) {
            // Same flow as the Facebook handler with the "gg" key; only code 1 counts as success.
            Stardust_SDK.link("gg") { code: Int, msg: String, data: Any? ->
                callback.invoke(code == 1)
                dialog.dismiss()
            }
        }

        private fun onCloseClick(
            callback: (Boolean) -> Unit,
            dialog: AlertDialog,
            it: View
        ) {
            // Closing without linking reports false before dismissing, so the caller hears back on
            // this path too.
            callback.invoke(false)
            dialog.dismiss()
        }
    }


}
