/*
 * Builds a non-cancellable login chooser from a layout resolved by name. A button is shown for
 * each given LoginType whose view exists. Each button is gated on the agreement checkbox, reports
 * its type through callback and closes the dialog. Two text views open the user agreement and
 * privacy URLs in an external viewer. When krGame is "1", several labels are replaced with Korean
 * text. The dialog is posted to the main thread only if the activity is not finishing.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.helper.ImageLoader

/**
 * callback receives the chosen type and a needPV flag, which this dialog always passes as false.
 */
class LoginDialog constructor(
    val types: List<LoginType>,
    val callback: (type: LoginType, needPV: Boolean) -> Unit
) {

    fun showLoginDialog() {
        val builder = AlertDialog.Builder(
            AdContext.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val dialog = builder.create()
        // Back presses and outside touches cannot close it, so the dialog ends only through a
        // login button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val layoutId = ImageLoader.getLayoutId(
            AdContext.activity!!,
            "stardust_res_yingxiongmaoxiantuan_login_dialog"
        )
        val view = LayoutInflater.from(AdContext.activity).inflate(layoutId, null)
        val agreementCheckBox =
            view.findViewById<CheckBox>(
                ImageLoader.getViewId(
                    AdContext.activity!!,
                    "cb_yingxiongmaoxiantuan_login_dialog_checkbox"
                )
            )!!

        val tvPrivacy2 =
            view.findViewById<TextView>(
                ImageLoader.getViewId(
                    AdContext.activity!!,
                    "tv_yingxiongmaoxiantuan_privacy2"
                )
            )!!
        val tvPrivacy4 =
            view.findViewById<TextView>(
                ImageLoader.getViewId(
                    AdContext.activity!!,
                    "tv_yingxiongmaoxiantuan_privacy4"
                )
            )!!
        tvPrivacy2.setOnClickListener {
            val uri = Uri.parse(Stardust_SDK.getUserURL())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // startActivity throws when no app can open the URL; the error is reported instead of
            // crashing.
            try {
                AdContext.activity!!.startActivity(intent)
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e)
            }
        }
        tvPrivacy4.setOnClickListener {
            val uri = Uri.parse(Stardust_SDK.getPrivacyURL())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                AdContext.activity!!.startActivity(intent)
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e)
            }
        }

        // View ids are built from the string form of each type. A type printing as "guest" looks
        // up btn_yingxiongmaoxiantuan_login_guest, and types with no matching view are skipped by
        // the null-safe let.
        for (type in types) {
            val buttonId = ImageLoader.getViewId(
                AdContext.activity!!,
                "btn_yingxiongmaoxiantuan_login_$type"
            )
            val btnIcon = view.findViewById<Button>(buttonId)
            btnIcon?.let {
                btnIcon.visibility = View.VISIBLE
                it.setOnClickListener { v ->
                    if (!checkAgreement(agreementCheckBox)) {
                        return@setOnClickListener
                    }

                    // The callback runs before dismiss, so it sees the dialog still open.
                    callback(type, false)
                    dialog.dismiss()
                }

            }
        }

        // Korean texts for channel "1"
        if(YingxiongmaoxiantuanBusiness.krGame == "1"){
            // These !! operators require the guest, account and privacy1 views to exist in the
            // layout whenever this branch runs.
            val tvPrivacy1 =
                view.findViewById<TextView>(
                    ImageLoader.getViewId(
                        AdContext.activity!!,
                        "tv_yingxiongmaoxiantuan_privacy1"
                    )
                )!!

            val guestButton =
                view.findViewById<Button>(
                    ImageLoader.getViewId(
                        AdContext.activity!!,
                        "btn_yingxiongmaoxiantuan_login_guest"
                    )
                )!!

            val accountButton =
                view.findViewById<Button>(
                    ImageLoader.getViewId(
                        AdContext.activity!!,
                        "btn_yingxiongmaoxiantuan_login_account"
                    )
                )!!

            guestButton.setText(ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_guest"))
            accountButton.setText(if(YingxiongmaoxiantuanBusiness.krGame == "1") "계정 로그인" else "Account Login")
            tvPrivacy1.setText("아래 내용에 모두 동의 합니다 :")
            tvPrivacy2.setText("이용약관 ,")
            tvPrivacy4.setText("개인정보 처리 방침")
        }

        dialog.setView(view)
        // The finishing check runs on the calling thread, before the show is posted.
        if (!AdContext.activity!!.isFinishing) {
            ExecutorDispatcher.runOnMainThread {
                showDialog(dialog)
            }
        }
    }

    /**
     * Returns whether the box is ticked. When it is not, it toasts the three strings joined as
     * tips, space, user agreement, '&', privacy: for example "Please agree Terms&Privacy".
     */
    private fun checkAgreement(agreementCheckBox: CheckBox): Boolean {
        if (!agreementCheckBox.isChecked) {
            val confirm_tips = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_confirm_tips")
            val checkbox_user_agreement = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_checkbox_user_agreement")
            val checkbox_privacy_agreement = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_checkbox_privacy_agreement")

            val message = "$confirm_tips $checkbox_user_agreement&$checkbox_privacy_agreement"
            Toast.makeText(
                AdContext.activity!!,
                message,
                Toast.LENGTH_SHORT
            ).show()

            return false
        }
        return true
    }


    companion object {
        /**
         * Window attributes are applied after show(), once the dialog's window content is in
         * place. They make the window background transparent and size the window to its content.
         */
        fun showDialog(dialog: AlertDialog) {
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
