/*
 * Shows a popup that cannot be cancelled, holding a bitmap sized from the screen, and opens the
 * image's link when it is tapped. show inflates a layout resolved by name and sizes
 * its container to a 16:9 box based on 80% of one screen side. It wires the close button and image
 * taps, then posts the show to the main thread. A tap on the image pushes a popup_click event and
 * starts an ACTION_VIEW intent. It then records the image type with ImagePopupConfig and closes the
 * dialog. If the launch throws, the error goes to SdkDiagnostics and the dialog stays open.
 */
package com.pridavo.sdk.business.charge

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.safedk.android.utils.Logger
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.business.init.ImagePopupConfig
import com.pridavo.sdk.business.init.PopupRecords.ImageType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.helper.DeviceSettings
import com.pridavo.sdk.helper.ImageLoader

/**
 * 图片弹窗展示工具。
 *
 * @see ImageType
 * @see ImagePopupConfig
 */
class ImagePopup {
    /** 展示点击后跳转链接的图片弹窗。 */
    fun show(
        originalBitmap: Bitmap, imageUrl: String?, checkType: ImageType
    ) {
        val screenSize = DeviceSettings.getScreenSize()
        // The screen size string is split at its first "x" into a width part and a height part.
        val str = screenSize.split("x", limit = 2)
        var imageHeight = 0.0
        var imageWidth = 0.0
        // In landscape, 2400x1080 gives a height of 864 and a width of 1536. In portrait,
        // 1080x2400 gives a width of 864 and a height of 1536.
        if (DeviceSettings.isLandscape()) {
            imageHeight = str[1].trim().toInt() * 0.8
            imageWidth = imageHeight * 16 / 9
        } else {
            imageWidth = str[0].trim().toInt() * 0.8
            imageHeight = imageWidth * 16 / 9
        }
        // The dialog is bound to the current activity and uses the light Material alert theme.
        val aDialog = AlertDialog.Builder(AdContext.currentActivity()!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        aDialog.apply {
            // Back presses and outside touches are ignored, so only the close button or a
            // successful image tap ends the dialog.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        // The layout id is looked up by its resource name at runtime, and each view below is found
        // by name in the inflated view.
        val layoutId = ImageLoader.getLayoutId(
            AdContext.activity!!, "stardust_res_amount_dialog"
        )
        val dialogView = LayoutInflater.from(AdContext.activity).inflate(layoutId, null)
        val rel_amount_layout = ViewLookup.findView(
            AdContext.activity, ImageLoader,
            AdContext.activity, "rel_amount_layout", dialogView
        ) as RelativeLayout
        //对话框布局
        val layoutParams = rel_amount_layout.layoutParams
        // The pixel sizes are truncated to integers, so 1536.0 becomes 1536.
        layoutParams.width = imageWidth.toInt()
        layoutParams.height = imageHeight.toInt()
        rel_amount_layout.layoutParams = layoutParams
        //关闭按钮
        val btn_amount_close = ViewLookup.findView(
            AdContext.activity, ImageLoader,
            AdContext.activity, "btn_amount_close", dialogView
        ) as Button

        // Closing only dismisses the dialog, with no event and no record.
        btn_amount_close.setOnClickListener { dismissDialog(aDialog, it) }
        val iv_amount_bg = ViewLookup.findView(
            AdContext.activity, ImageLoader,
            AdContext.activity, "iv_amount_bg", dialogView
        ) as ImageView

        iv_amount_bg.setImageBitmap(originalBitmap)
        iv_amount_bg.setOnClickListener { openUrl(imageUrl!!, checkType, aDialog, it) }

        aDialog.setView(dialogView)
        // The dialog is built on the calling thread, but it is shown on the main thread and only
        // while the activity is not finishing.
        if (!AdContext.activity!!.isFinishing)
            ExecutorDispatcher.runOnMainThread { showDialog(aDialog) }
    }

    companion object {
        private fun showDialog(dialog: AlertDialog) {
            dialog.show() // 显示对话框

            // 设置对话框的大小
            val window = dialog.window
            // The transparent background and wrap-content size leave only the fixed-size container
            // visible.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }
    }

    private fun openUrl(
        url: String, checkType: ImageType, dialog: AlertDialog, view: View
    ) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // CHARGE is sent as "pay" and every other ImageType as "login". The event is pushed before
        // the launch, so it is sent even when the launch fails.
        Stardust_SDK.pushEvent("popup_click", mapOf("type" to (if (checkType == ImageType.CHARGE) "pay" else "login")))

        try {
            // Recording and dismissing happen only if the launch does not throw. If no app can
            // open the uri, the exception is reported and the dialog stays open.
            startActivityLogged(AdContext.currentActivity()!!, intent)
            ImagePopupConfig.record(checkType)
            dialog.dismiss()
        } catch (e: Throwable) {
            SdkDiagnostics.reportException(e)
        }
    }

    private fun startActivityLogged(activity: Activity, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        // A null intent returns quietly, after the log line, without starting anything.
        if (intent == null) return
        activity.startActivity(intent)
    }
}
