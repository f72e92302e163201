/*
 * Shows the login-type picker dialog and provides a LoginSession whose session members mostly
 * return fixed values. selectLoginType first lets the default service take the choice. If the
 * service declines, it inflates a layout, shows the agreement row that matches the SDK language,
 * and reveals one button for each requested type. The companion handlers require the agreement
 * checkbox before a login choice counts. They report through the caller's fn as (type, false) or
 * (null, true) and then dismiss the dialog.
 */
package com.pridavo.sdk.business.login1

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.DefaultServices.getDefaultService
import com.pridavo.sdk.helper.ImageLoader

open class LoginDialogHelper : LoginSession {
    companion object {
        /**
         * Builds the warning that is logged when a requested type has no button styling in
         * selectLoginType.
         */
        fun unsupportedMessage(type: LoginType): String {
            return "showLoginButtonsDialog type not support set background type=$type"
        }

        fun listDialogMessage(types: List<LoginType>): String {
            return "showLoginButtonListDialog, type - $types"
        }

        /**
         * Opens the SDK's user agreement URL with an ACTION_VIEW intent. Nothing happens when
         * there is no current activity, and any Throwable from startActivity is caught and
         * dropped.
         */
        fun openUserAgreement(view: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Stardust_SDK.getUserURL()))
            try {
                AdContext.activity?.startActivity(intent)
            } catch (ignored: Throwable) {

            }
        }

        /**
         * Handles a tap on a login button. With the checkbox unchecked, it shows a short toast and
         * returns, so the dialog stays open and fn is not called. Otherwise it reports the type
         * with cancel = false and then dismisses.
         */
        fun onConfirmClick(box: CheckBox, fn: (type: LoginType?, cancel: Boolean) -> Unit, type: LoginType, dialog: Dialog, view: View) {
            if (!box.isChecked) {
                // The tip is three string resources joined as confirm-tips + " " + user-agreement
                // + "&" + privacy-agreement. Each lookup uses AdContext.activity!!, so it throws
                // if there is no current activity.
                val text = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_confirm_tips") + " " + ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_checkbox_user_agreement") + "&" + ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_login_checkbox_privacy_agreement")
                Toast.makeText(AdContext.activity!!, text, Toast.LENGTH_SHORT).show()
                return
            }
            fn(type, false)
            dialog.dismiss()
        }

        /**
         * Reports no type with cancel = true, so the caller treats the choice as cancelled, then
         * closes the dialog.
         */
        fun onCancelClick(fn: (type: LoginType?, cancel: Boolean) -> Unit, dialog: Dialog, view: View) {
            fn(null, true)
            dialog.dismiss()
        }

        /**
         * Same as openUserAgreement but with the privacy URL. A missing activity is a no-op, and
         * start failures are swallowed.
         */
        fun openPrivacyPolicy(view: View) {
            // 创建一个 Intent 来启动浏览器
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Stardust_SDK.getPrivacyURL()))
            try {
                AdContext.activity?.startActivity(intent)
            } catch (ignored: Throwable) {

            }
        }
    }

    override fun selectLoginType(types: List<LoginType>, fn: (type: LoginType?, cancel: Boolean) -> Unit) {
        GlobalLogger.debug { listDialogMessage(types) }

        // If the default service handles the selection by returning true, no dialog is built;
        // false falls through.
        if (getDefaultService().selectLoginTypes(types, fn)) return

        // Every lookup below dereferences AdContext.activity with !!, so reaching this point
        // without a current activity throws NullPointerException.
        val mDialog = Dialog(AdContext.activity!!)
        val inflater = LayoutInflater.from(AdContext.activity!!)
        val dialogView = inflater.inflate(ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_login_dialog"), null)

        // Any language string containing "ja" (for example "ja-JP") picks "ja". Everything else,
        // such as "en", picks "def".
        val suffix =
            when (SdkHelper.language.contains("ja")) {
                true -> "ja"
                else -> "def"
            }
        // Only the agreement row named with this suffix is made visible. The checkbox and both
        // link texts below are looked up with the same suffix, so they come from the matching set
        // of views.
        dialogView.findViewById<RelativeLayout>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_agree_$suffix"))!!.let {
            it.visibility = View.VISIBLE
        }

        dialogView.findViewById<Button>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_button_cancel"))!!.let {
            // The cancel button appears only when the config enables it. When it is hidden, a
            // login button is the only exit in the dialog.
            it.visibility = if (ApiUrls.config.isCancelEnabled()) View.VISIBLE else View.GONE
            it.setOnClickListener {
                onCancelClick(fn, mDialog, it)
            }
        }

        val checkBox = dialogView.findViewById<CheckBox>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_cb_$suffix"))!!
        val agreementText = dialogView.findViewById<TextView>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_text_agreement_$suffix"))!!
        val privacyText = dialogView.findViewById<TextView>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_text_privacy_$suffix"))!!

        agreementText.setOnClickListener(::openUserAgreement)
        privacyText.setOnClickListener(::openPrivacyPolicy)

        for (type in types) {
            // View ids are named after the type's string form, for example
            // stardust_res_login_button_fb. A type with no such view is skipped silently.
            val button = dialogView.findViewById<View>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_button_${type}")) ?: continue
            button.visibility = View.VISIBLE
            when (type) {
                LoginType.fb -> button.setBackgroundResource(ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_login_btn_fb"))
                LoginType.gg -> button.setBackgroundResource(ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_login_btn_gg"))
                // Huawei draws its artwork on a separate ImageView, and the button's own
                // background is left unchanged.
                LoginType.huawei -> {
                    dialogView.findViewById<ImageView>(ImageLoader.getViewId(AdContext.activity!!, "stardust_res_login_button_huawei_res"))!!.setImageResource(ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_login_btn_huawei"))
                }

                // Guest keeps the layout's own look but still gets the click listener below.
                LoginType.guest -> null
                else -> {
                    // The button was already made visible above, but continue skips the listener,
                    // so an unsupported type shows an inert button.
                    GlobalLogger.warn { unsupportedMessage(type) }
                    continue
                }
            }
            // The listener reads the checkbox when tapped, so it sees the state the user last set.
            button.setOnClickListener {
                onConfirmClick(checkBox, fn, type, mDialog, it)
            }
        }

        mDialog.setContentView(dialogView)
        val layoutParams = dialogView.layoutParams
        // Stretches the dialog content to the full screen width. This relies on setContentView
        // having given dialogView layout params.
        layoutParams.width = AdContext.activity!!.resources.displayMetrics.widthPixels
        dialogView.layoutParams = layoutParams
        mDialog.window?.setGravity(Gravity.CENTER)
        mDialog.show()
        // The window is made transparent and undimmed after show(), so only the inflated layout is
        // visible.
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDialog.window?.setDimAmount(0f)
        mDialog.setCanceledOnTouchOutside(false)
        // Back presses and outside taps cannot close the dialog, so it ends through the login or
        // cancel button handlers.
        mDialog.setCancelable(false)
    }

    override fun queryChinaSim(fn: (status: Int) -> Unit) {
        SimRegionDetector.queryIsChinaSim(fn)
    }

    override fun createSession(data: AccountData): WrappedLoginUser {
        // Returns a WrappedLoginUser that reads every profile field straight from data.
        return WrappedLoginUser(data)
    }

    override fun verifyLoginState(flag: Boolean, fn: (valid: Boolean) -> Unit) {
        fn(true)
    }

    override fun makeDeviceId(s: String): String {
        return super<LoginSession>.makeDeviceId(s)
    }
    override fun setUid(s: String) {

    }

    override val uid: String?
        get() = null

    override val isLoggedIn: Boolean
        get() = true

    override fun onUidChanged(uid: String, name: String?) {

    }

    override fun clear() {

    }

    override fun onSessionEvent(data: AccountData, status: LoginType) {

    }
}
