/*
 * Shows a non-cancelable confirmation dialog for account deletion on top of a main dialog supplied
 * by the caller. The cancel button closes only this dialog. The confirm button calls
 * Stardust_SDK.logout(true), and only when that answers with code 1 does the flow notify the
 * active callback with "logout", close both dialogs and call DeleteCallback.onDeleted. Any other
 * code leaves both dialogs open and shows no message.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

/**
 * 删除账号
 */
class DeleteAccountDialog {

    companion object {
        private fun onLogoutResult(
            dialog: AlertDialog,
            mainDialog: Dialog,
            callback: DeleteCallback?,
            code: Int,
            msg: String,
            data: Any?
        ) {
            // msg and data are not used. A failed result leaves the dialog up, so the user can
            // confirm again or close it.
            if (code != 1) return

            // The active callback is notified before the dialogs are dismissed and before
            // onDeleted runs.
            ApiUrls.activeCallback.value?.invoke("logout", null)

            dialog.dismiss()
            mainDialog.dismiss()

            callback?.onDeleted()
        }

        private fun onConfirmClick(dialog: AlertDialog, mainDialog: Dialog, callback: DeleteCallback?, v: View?) {
            Stardust_SDK.logout(true) { code, msg, data -> onLogoutResult(dialog, mainDialog, callback, code, msg, data)  }
        }

        private fun dismissDialog(dialog: AlertDialog, v: View?) {
            dialog.dismiss()
        }
    }

    fun showDeleteAccountDialog(mainDialog: Dialog, callback: DeleteCallback?) {
        val builder = AlertDialog.Builder(
            AdContext.activity, android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val contentView = LayoutInflater.from(AdContext.activity).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_float_del_account_view_layout"), null
        )

        val dialog = builder.create()
        // Neither outside taps nor the back key dismiss it, so the two buttons are the only ways
        // out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(contentView)
        dialog.show()

        // The cast throws ClassCastException if the view found under this name is not a Button.
        val btnClose = ViewLookup.findView(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_float_del_ac_no", contentView
        ) as Button
        btnClose.setOnClickListener { v -> dismissDialog(dialog, v) }

        val btnConfirm = ViewLookup.findView(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_float_del_ac_confirm", contentView
        ) as Button
        btnConfirm.setOnClickListener { v -> onConfirmClick(dialog, mainDialog, callback, v) }

        // The transparent window background lets the inflated layout supply the visible frame, and
        // WRAP_CONTENT sizes the window to that layout. When window is null, this styling is
        // skipped.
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
