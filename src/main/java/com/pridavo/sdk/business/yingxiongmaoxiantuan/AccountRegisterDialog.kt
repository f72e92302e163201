/*
 * Shows a modal registration dialog that checks a new account and password locally. It then passes
 * them to the same three-part callback the login dialog uses, with the register flag set to true.
 * Checks run in a fixed order: empty, account format, password format. The first failure shows a
 * localized toast and stops. Closing sends a null pair with the flag false and a no-op completion,
 * then dismisses.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

class AccountRegisterDialog {
    // 账号正则表达式
    val accountRegex = Regex("^[a-zA-Z0-9_.@#$!%*?&]{4,30}$")
    // 密码正则表达式
    val passwordRegex = Regex("^(?=.*[_.@#$!%*?&\\\\/,+\\-=])[^ '\"]{8,18}$")


    fun show(callback: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit) {

        val regDialog: AlertDialog = AlertDialog.Builder(
            AdContext.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        ).create()
        regDialog.setCancelable(false)
        regDialog.setCanceledOnTouchOutside(false)

        val dialogView = LayoutInflater.from(AdContext.activity!!).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_account_reg_dialog"), null
        )
        regDialog.setView(dialogView)

        // 关闭按钮
        val btnClose = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_register_close", dialogView) as Button
        btnClose.setOnClickListener {
            onCloseClick(callback, regDialog, it)
        }
        // 账号输入框
        val edAccount = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "ed_account_reg_account", dialogView) as EditText
        // 密码输入框
        val edPwd = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "ed_account_reg_pwd", dialogView) as EditText

        // 注册按钮
        val btnConfirm = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_login_confirm_button", dialogView) as Button
        btnConfirm.setOnClickListener {
            // Passes this instance so the confirm handler in the companion can reach the two
            // regexes.
            onConfirmClick(edAccount,edPwd,this,callback,regDialog,it)
        }
        if (AdContext.activity!!.isFinishing) return
        regDialog.show()
        regDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        regDialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        private fun onCloseClick(
            callback: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit,
            regDialog: AlertDialog, it: View
        ) {
            // 回调空账号信息
            callback(Pair(null, null),false) {}
            // 关闭对话框
            regDialog.dismiss()
        }

        private fun onConfirmClick(
            edAccount: EditText,
            edPwd: EditText,
            registerDialog: AccountRegisterDialog,
            callback: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit,
            regDialog: AlertDialog,
            it: View
        ) {
            // Trimming happens before the regex checks, so only inner spaces can fail the password
            // rule against spaces.
            val regAccount = edAccount.text.toString().trim()
            val regPassword = edPwd.text.toString().trim()
            if (regAccount.isEmpty() || regPassword.isEmpty()) {
               SdkHelper.toastAsync(AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountPwdEmpty))
                return
            }
            if (!registerDialog.accountRegex.matches(regAccount)) {
                SdkHelper.toastAsync(AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountFormatError))
                return
            }
            if (!registerDialog.passwordRegex.matches(regPassword)) {
                SdkHelper.toastAsync(AppConfigLoader.getLocalizedText(TextKey.LoginFailPasswordFormatError))
                return
            }

            // 回调账号密码
            callback(Pair(regAccount, regPassword),true) { if (it) regDialog.dismiss() }
        }
    }
}
