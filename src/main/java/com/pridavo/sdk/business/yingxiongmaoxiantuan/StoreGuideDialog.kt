/*
 * Shows a non-cancelable dialog with a text and two choices: close, or open this app's Play Store
 * page and copy the text. showPopup builds the dialog on AdContext.activity and wires both buttons
 * to companion handlers, and each handler reports an outcome to fn and dismisses. fn receives
 * false for close or for a failed store launch, and true once the store activity has been started.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.safedk.android.utils.Logger
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.helper.DeviceSettings
import com.pridavo.sdk.helper.ImageLoader

class StoreGuideDialog {

    /**
     * fn is called only from the click handlers. When the activity is finishing, the dialog is
     * never shown and fn is never called.
     */
    fun showPopup(text: String, fn: (Boolean) -> Unit) {
        val alertDialog =
            AlertDialog.Builder(AdContext.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        val layoutId = ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_store_guide1_dialog")
        val view = LayoutInflater.from(AdContext.activity)
            .inflate(layoutId, null)
        alertDialog.setView(view)

        val btnClose = ViewLookup.findView(
            AdContext.activity,
            ImageLoader,
            AdContext.activity,
            "btn_store_guide1_close",
            view
        ) as Button

        btnClose.setOnClickListener {
            cancelStoreGuide(fn, alertDialog, it)
        }

        val btnCopy = ViewLookup.findView(
            AdContext.activity,
            ImageLoader,
            AdContext.activity,
            "btn_store_guide1_copy",
            view
        ) as Button

        btnCopy.setOnClickListener {
            copyAndOpenStore(fn, text, alertDialog, it)
        }

        val textTextView =
            ViewLookup.findView(
                AdContext.activity,
                ImageLoader,
                AdContext.activity,
                "tv_store_guide1_text",
                view
            ) as TextView
        // The same trimmed text is what copyAndOpenStore places on the clipboard.
        textTextView.text = text.trim()

        // The window settings come after show(), so the layout's own background and wrap-content
        // size frame the dialog.
        if (!AdContext.activity!!.isFinishing) {
            alertDialog.show()
            val window = alertDialog.window;
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    companion object {
        private fun cancelStoreGuide(onResult: (Boolean) -> Unit, alertDialog: AlertDialog, it: View) {
            onResult(false)
            alertDialog.dismiss()
        }

        /**
         * The store launch comes first, then onResult(true), the copy and the dismiss. If the
         * launch throws, for example ActivityNotFoundException when the Play Store app is missing,
         * the catch reports it, calls onResult(false) and dismisses, and nothing is copied.
         */
        private fun copyAndOpenStore(onResult: (Boolean) -> Unit, text: String, alertDialog: AlertDialog, it: View) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${AdContext.activity!!.packageName}")
                // Pinning the package limits the VIEW intent to the Play Store app, and
                // FLAG_ACTIVITY_NEW_TASK opens it in its own task.
                intent.`package` = "com.android.vending"
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityChecked(AdContext.activity!!, intent)
                onResult(true)
                DeviceSettings.copyText(text.trim())
                alertDialog.dismiss()
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e)
                onResult(false)
                alertDialog.dismiss()
            }
        }

        /**
         * Logs a fixed debug line and then starts the intent, and a null intent starts nothing. An
         * exception from startActivity reaches the catch in copyAndOpenStore.
         */
        private fun startActivityChecked(
            activity: Activity,
            intent: Intent?
        ): Unit {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            activity.startActivity(intent)
        }
    }
}
