/*
 * Shows a square, non-cancellable popup sized from the screen width, with an optional background
 * bitmap, a close button and two option buttons. Close calls SdkHelper.dismissDialogAsync, posts a
 * Charge event with ChargeTransactionCancel and closes the popup. The option buttons instead pass
 * 0 or 1 to the caller's callback and then dismiss. The dialog is shown on the main thread, and
 * only while the activity is not finishing.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.helper.ImageLoader
import com.pridavo.sdk.helper.DeviceSettings

class ToyoDialog {
    private fun showDialog(dialog: AlertDialog) {

        dialog.show()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * fn is not called on this path; the outcome is reported only through the posted Charge event.
     */
    private fun cancel(dialog: AlertDialog, view: View) {
        SdkHelper.dismissDialogAsync()
        postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionCancel.ordinal, null)
        dialog.dismiss()
    }

    fun show(bitmap: Bitmap?, fn: (Int) -> Unit) {
        val dialogWidth: Double
        // Square side: 80% of the screen width taken from the "WxH" resolution
        var screenSize = DeviceSettings.getScreenSize().split("x", limit = 2)
        // Example: a size of "1080x1920" splits into ["1080", "1920"], giving 1080 * 0.8 = 864.0,
        // so the layout becomes 864 by 864. A string with no integer before the x makes toInt
        // throw.
        dialogWidth = (screenSize[0].trim().toInt() * 0.8)

        val dialog =
            AlertDialog.Builder(
                AdContext.activity!!,
                android.R.style.Theme_Material_Light_Dialog_Alert
            ).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val toyoDialogView = LayoutInflater.from(AdContext.activity).inflate(
            ImageLoader.getLayoutId(
                AdContext.activity!!,
                "stardust_res_yingxiongmaoxiantuan_toyo_p_dialog"
            ), null
        )


        val rl_layout = ViewLookup.findView<RelativeLayout>(
            AdContext.activity, ImageLoader, AdContext.activity, "rel_toyo_layout", toyoDialogView
        )
        var rlLayoutParam = rl_layout.layoutParams
        // Width and height both take the width figure, which keeps the popup square in either
        // orientation.
        rlLayoutParam.height = dialogWidth.toInt()
        rlLayoutParam.width = dialogWidth.toInt()
        rl_layout.layoutParams = rlLayoutParam

        val imgToyoBg = ViewLookup.findView<ImageView>(
            AdContext.activity, ImageLoader, AdContext.activity, "iv_toyo_bg", toyoDialogView
        )
        // With a null bitmap, the ImageView keeps whatever the layout gives it.
        if (bitmap != null) {
            imgToyoBg.setImageBitmap(bitmap)
        }

        val bClose = ViewLookup.findView<Button>(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_toyo_close", toyoDialogView
        )
        bClose.setOnClickListener {
            cancel(dialog, it)
        }

        val bBtn1 = ViewLookup.findView<Button>(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_toyo_btn1", toyoDialogView
        )
        bBtn1.setOnClickListener {
            onOptionZero(fn, dialog, it)
        }

        val bBtn2 = ViewLookup.findView<Button>(
            AdContext.activity, ImageLoader, AdContext.activity, "btn_toyo_btn2", toyoDialogView
        )
        bBtn2.setOnClickListener {
            onOptionOne(fn, dialog, it)
        }

        dialog.setView(toyoDialogView)

        if (!AdContext.activity!!.isFinishing) {
            ExecutorDispatcher.runOnMainThread {
                showDialog(dialog)
            }
        }

    }

    /**
     * Option 0 reports only through fn. Unlike cancel, it posts no event and makes no
     * dismissDialogAsync call.
     */
    private fun onOptionZero(fn: (Int) -> Unit, dialog: AlertDialog, view: View) {
        fn(0)
        dialog.dismiss()
    }

    private fun onOptionOne(fn: (Int) -> Unit, dialog: AlertDialog, view: View) {
        fn(1)
        dialog.dismiss()
    }
}
