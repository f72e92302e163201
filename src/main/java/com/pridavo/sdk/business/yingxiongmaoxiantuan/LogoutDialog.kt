/*
 * Shows a non-cancellable dialog with three buttons and reports the choice to the caller as an int
 * code. The codes are 2 for btn_close, 0 for btn_bind_account and 1 for btn_continue_account. Each
 * button calls fn before dismissing. If the activity is finishing, the dialog is built but never
 * shown, so fn is never called.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

class LogoutDialog {

    fun showLogoutDialog(fn: (Int) -> Unit) {
        val builder = AlertDialog.Builder(
            AdContext.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val layoutId = ImageLoader.getLayoutId(
            AdContext.activity!!,
            "stardust_res_yingxiongmaoxiantuan_logout_tips_dialog"
        )
        val view = LayoutInflater.from(AdContext.activity).inflate(layoutId, null)
        dialog.setView(view)

        // The cast to Button requires a Button with this name in the inflated view; otherwise it
        // throws while the dialog is being built.
        val btnClose = ViewLookup.findView(
            AdContext.activity,
            ImageLoader,
            AdContext.activity,
            "btn_close",
            view
        ) as Button
        btnClose.setOnClickListener { v ->
            fn(2)
            dialog.dismiss()
        }
        val btnBindAccount = ViewLookup.findView(
            AdContext.activity,
            ImageLoader,
            AdContext.activity,
            "btn_bind_account",
            view
        ) as Button
        btnBindAccount.setOnClickListener { v ->
            fn(0)
            dialog.dismiss()
        }

        val btnContinue = ViewLookup.findView(
            AdContext.activity,
            ImageLoader,
            AdContext.activity,
            "btn_continue_account",
            view
        ) as Button
        btnContinue.setOnClickListener { v ->
            fn(1)
            dialog.dismiss()
        }

        if (!AdContext.activity!!.isFinishing) {
            // Layout and transparency are set after show(), with the window sized to its content.
            dialog.show()

            val window = dialog.window

            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            if (window != null) {
                window.setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }
}
