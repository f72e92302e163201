/*
 * Shows a modal login dialog with account and password fields and reports the outcome through one
 * callback. The callback takes the credential pair, a register flag and a completion function.
 * Login passes trimmed, non-empty credentials with the flag false and a completion that dismisses
 * the dialog only when given true, so the caller decides whether the dialog stays open. Closing
 * reports a null pair with a no-op completion and dismisses right away. The register button hands
 * the same callback to the registration dialog and closes this one.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.ImageLoader

class AccountLoginDialog {
    /**
     * The toggle compares the field's current inputType to passwordInputType exactly. Any other
     * value counts as visible and switches back to hidden.
     */
    val plainInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    val passwordInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    fun show(callback: (Pair<String?, String?>,Boolean, (Boolean) -> Unit) -> Unit) {
        val loginDialog: AlertDialog = AlertDialog.Builder(AdContext.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        loginDialog.setCancelable(false)
        loginDialog.setCanceledOnTouchOutside(false)

        val dialogView = LayoutInflater.from(AdContext.activity!!).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_account_login_dialog"),
            null
        )
        loginDialog.setView(dialogView)

        // 关闭按钮
        val btnClose = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_login_close", dialogView) as Button
        btnClose.setOnClickListener {
            onCloseClick(callback, loginDialog,it)
        }

        // 账号输入框
        val edAccount = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "ed_account_login_account", dialogView) as EditText
        // 密码输入框
        val edPwd = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "ed_account_login_pwd", dialogView) as EditText
        // Starts in hidden mode, so the first toggle press shows the password whatever input type
        // the layout declares.
        edPwd.inputType = passwordInputType

        // 登录按钮
        val btnLogin = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_login_login_button", dialogView) as Button
        btnLogin.setOnClickListener {
            onLoginClick(edAccount, edPwd, callback, loginDialog,it)
        }

        // 注册按钮
        val btnRegister = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_login_reg_button", dialogView) as Button
        btnRegister.setOnClickListener {
            onRegisterClick(callback, loginDialog,it)
        }

        // 显示/隐藏密码按钮
        val btnShowPwd = ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_account_login_show_pwd", dialogView) as Button
        btnShowPwd.setOnClickListener {
            onTogglePasswordClick(edPwd,this, btnShowPwd,it)
        }

        // If the activity is finishing, the dialog is never shown and no callback fires.
        if (AdContext.activity!!.isFinishing) return
        loginDialog.show()
        loginDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        loginDialog.window?.setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    companion object {
        private fun onCloseClick(callback: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit, loginDialog: AlertDialog, it: View) {
            // 回调空账号信息
            callback(Pair(null, null), false){}
            // 关闭对话框
            loginDialog.dismiss()
        }

        private fun onLoginClick(
            edAccount: EditText,
            edPwd: EditText,
            callback: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit,
            loginDialog: AlertDialog,
            it: View
        ) {
            // Both values are trimmed, so input of only spaces counts as empty. It then shows the
            // localized toast without calling back.
            val loginAccount = edAccount.text.toString().trim()
            val loginPassword = edPwd.text.toString().trim()
            if (loginAccount.isEmpty() || loginPassword.isEmpty()) {
                SdkHelper.toastAsync(AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountPwdEmpty))
                return
            }

                // 回调账号密码
            callback(Pair(loginAccount, loginPassword), false){ if (it) loginDialog.dismiss() }
        }

        private fun onRegisterClick(callback: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit, loginDialog: AlertDialog, it: View) {
            // The register dialog is shown before this one is dismissed. Its results arrive on the
            // same callback with the register flag set to true.
            AccountRegisterDialog().show(callback)
            loginDialog.dismiss()
        }


        private fun onTogglePasswordClick(edPwd: EditText,loginDialog: AccountLoginDialog, btnTogglePwd: Button,it:View) {
            if (edPwd.inputType == loginDialog.passwordInputType) {
                // 当前是密码模式，切换为明文
                edPwd.inputType = loginDialog.plainInputType
                // Plain mode shows the visible drawable and hidden mode shows the gone drawable,
                // both resolved by name.
                btnTogglePwd.setBackgroundResource(
                    ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_account_login_pwd_visible")
                )
            } else {
                // 当前是明文模式，切换为密码
                edPwd.inputType = loginDialog.passwordInputType
                btnTogglePwd.setBackgroundResource(ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_account_login_pwd_gone"))
            }
            // 光标移到末尾
            edPwd.text?.let { edPwd.setSelection(edPwd.text.length) }
        }
    }
}
