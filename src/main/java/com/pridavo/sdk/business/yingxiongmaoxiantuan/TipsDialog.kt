/*
 * Presents a non-cancellable consent dialog with three checkboxes, a check-all button, a confirm
 * button and two links that open the user agreement and privacy URLs through an ACTION_VIEW
 * intent. show inflates the layout, wires each view to a private handler and posts the display to
 * the main thread. The caller's callback hears the outcome only through confirmAgreement. A
 * successful confirm stores a persistent flag in KeyValueStore, which the business object reads to
 * skip this dialog on later logins.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.helper.ImageLoader

class TipsDialog {
    /**
     * Filled by show in the order checkbox1, checkbox2, checkbox3, so the last entry is the third
     * checkbox, which confirmAgreement treats as optional. checkAll ticks every entry, including
     * the optional one.
     */
    val checkBoxes = mutableListOf<CheckBox>()

    fun show(fn: (Boolean) -> Unit) {

        val dialog =
            AlertDialog.Builder(
                AdContext.activity!!,
                android.R.style.Theme_Material_Light_Dialog_Alert
            ).create()
        // Back presses and outside taps cannot close it, so it closes only through
        // confirmAgreement.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val tipsDialogView = LayoutInflater.from(AdContext.activity).inflate(
            ImageLoader.getLayoutId(
                AdContext.activity!!,
                "stardust_res_yingxiongmaoxiantuan_tips_dialog"
            ), null
        )

        val checkbox1 = ViewLookup.findView<CheckBox>(
            AdContext.activity, ImageLoader, AdContext.activity, "cb_yingxiongmaoxiantuan_tips_dialog_checkbox1", tipsDialogView
        )
        val checkbox2 = ViewLookup.findView<CheckBox>(
            AdContext.activity, ImageLoader,
            AdContext.activity, "cb_yingxiongmaoxiantuan_tips_dialog_checkbox2", tipsDialogView
        )
        val checkbox3 = ViewLookup.findView<CheckBox>(
            AdContext.activity, ImageLoader, AdContext.activity, "cb_yingxiongmaoxiantuan_tips_dialog_checkbox3", tipsDialogView
        )
        // The !! makes show throw if any of the three checkbox ids is not found in the inflated
        // layout.
        checkBoxes.add(checkbox1!!)
        checkBoxes.add(checkbox2!!)
        checkBoxes.add(checkbox3!!)

        val btnCheckAll = ViewLookup.findView<Button>(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_yingxiongmaoxiantuan_tips_check_all", tipsDialogView
        )
        btnCheckAll.setOnClickListener {
            checkAll(it)
        }

        val btnConfirm = ViewLookup.findView<Button>(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_yingxiongmaoxiantuan_tips_star", tipsDialogView
        )
        btnConfirm.setOnClickListener {
            confirmAgreement(fn, dialog, it)
        }

        val tips1 = ViewLookup.findView<TextView>(
            AdContext.activity, ImageLoader, AdContext.activity, "tv_yingxiongmaoxiantuan_tips_user_privacy", tipsDialogView
        )
        tips1.setOnClickListener {
            openUserAgreement(
                it
            )
        }

        val tips2 = ViewLookup.findView<TextView>(
            AdContext.activity, ImageLoader, AdContext.activity, "tv_yingxiongmaoxiantuan_tips_privacy", tipsDialogView
        )
        tips2.setOnClickListener {
            openPrivacy(
                it
            )
        }

        dialog.setView(tipsDialogView)

        // If the activity is finishing, nothing is shown and fn is never called.
        if (!AdContext.activity!!.isFinishing) {
            ExecutorDispatcher.runOnMainThread {
                showDialog(dialog)
            }
        }
    }

    private fun showDialog(dialog: AlertDialog) {

        // Background and size are applied after show, once the dialog window exists. WRAP_CONTENT
        // sizes the window to the inflated view rather than to the theme's default width.
        dialog.show()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun checkAll(view: View) {
        for (checkBox in checkBoxes) {
            checkBox.isChecked = true
        }
    }

    private fun confirmAgreement(fn: (Boolean) -> Unit, dialog: AlertDialog, view: View) {
        // Every checkbox except the last one has to be checked
        for ((index, checkbox) in checkBoxes.withIndex()) {
            // Example: with three boxes only indexes 0 and 1 are tested. If either is unchecked, a
            // toast is shown, fn receives false and the dialog stays open for another try.
            if (index != checkBoxes.size - 1 && !checkbox.isChecked) {
                SdkHelper.toastAsync("서비스 이용을 위해 [이용약관] 및 [개인정보 처리방침]에 동의가 필요합니다.")
                fn(false)
                return
            }
        }

        // Written before fn runs, so selectLoginTypes already sees the flag by the time the
        // callback opens the login dialog.
        KeyValueStore.getInstance()!!.encodeBool("yingxiongmaoxiantuan_first_check_privacy", true)

        fn(true)
        dialog.dismiss()

    }

    private fun openUserAgreement(view: View) {
        val uri = Uri.parse(Stardust_SDK.getUserURL())
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // If no activity can handle the intent, the exception is reported to diagnostics instead
        // of escaping the click handler.
        try {
            AdContext.activity!!.startActivity(intent)
        } catch (t: Throwable) {
            SdkDiagnostics.reportException(t)
        }
    }

    private fun openPrivacy(view: View) {
        val uri = Uri.parse(Stardust_SDK.getPrivacyURL())
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            AdContext.activity!!.startActivity(intent)
        } catch (t: Throwable) {
            SdkDiagnostics.reportException(t)
        }
    }
}
