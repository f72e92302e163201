/*
 * Shows a modal dialog that displays an account and password passed in as a pair, with a close
 * button as the only way out. The dialog is built on the activity held in AdContext and inflated
 * from a layout looked up by name. It is never shown if that activity is finishing.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

class AccountConfirmDialog {
    companion object{
        private fun onCloseClick(confirmDialog: AlertDialog, it: View?) {
            confirmDialog.dismiss()
        }
    }

    /**
     * Fills the account view from first and the password view from second. Both are set before the
     * finishing check, so an early return leaves the built dialog unused.
     */
    fun show(account : Pair<String,String>){
        val confirmDialog: AlertDialog =
            AlertDialog.Builder(AdContext.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
                .create()
        // Back presses and outside taps are both disabled, so the dialog is only dismissed through
        // the close button.
        confirmDialog.setCancelable(false)
        confirmDialog.setCanceledOnTouchOutside(false)

        val dialogView = LayoutInflater.from(AdContext.activity!!).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_account_confirm_dialog"),
            null
        )
        confirmDialog.setView(dialogView)

        // 关闭按钮
        val btnClose = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_confirm_close", dialogView) as Button
        btnClose.setOnClickListener {
            onCloseClick(confirmDialog,it)
        }
        // 账号
        val tvAccount = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_account_confirm_account", dialogView) as TextView
        // 密码
        val tvPwd = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_account_confirm_pwd", dialogView) as TextView
        tvAccount.text = account.first
        tvPwd.text = account.second


        if (AdContext.activity!!.isFinishing) return
        confirmDialog.show()
        // Background and size are applied after show(), so the layout's own drawable and a
        // wrap-content size are what the user sees.
        confirmDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        confirmDialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
