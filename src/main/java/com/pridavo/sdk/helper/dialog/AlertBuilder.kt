/*
 * Builds and shows an alert in one of two modes. By default the text is rendered as HTML, with an
 * OK button that only dismisses. That button is left out when forced is true. After
 * withAction, update mode replaces the title and message with update resource strings, and OK runs
 * confirmAction. A Cancel button is added unless forced is set. withAction must be called
 * before show, because show reads updateMode and confirmAction when it builds the dialog.
 */
package com.pridavo.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader

open class AlertBuilder(
    var title: String?,
    var text: String,
    val forced: Boolean
) {
    /**
     * Only withAction sets this, and nothing in this class sets it back to false.
     */
    var updateMode = false
    /**
     * Stays null until withAction is called; the positive button invokes it only in update mode.
     */
    var confirmAction: (() -> Unit)? = null

    /**
     * Returns this so it can be chained before show(). The url is used only when action is neither
     * a function nor an Intent; for example, withAction(url, null) opens url.
     */
    fun withAction(url: String, action: Any?): AlertBuilder {
        updateMode = true
        // Any function is taken as a no-argument action; an Intent is launched; otherwise the url is opened
        confirmAction = if (action is Function<*>) {
            action as () -> Unit
        } else if (action is Intent) {
            {
                launchIntent(action)
            }
        } else {
            {
                openUrl(url)
            }
        }
        return this
    }

    private companion object {
        fun launchIntent(action: Any?) {
            val activity = AdContext.activity!!
            activity.startActivity(action as Intent?)
        }

        fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        /**
         * Any throwable from the action is caught and logged, so a failing intent or callback does
         * not propagate out of the click listener.
         */
        fun invokeConfirmAction(alertBuilder: AlertBuilder, dialog: DialogInterface, which: Int) {
            try {
                alertBuilder.confirmAction?.invoke()
            } catch (throwable: Throwable) {
                GlobalLogger.error(throwable) { "NoticeDialog updateFn error" }
            }
        }

        fun dismissPositive(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        fun openUrl(url: String) {
            val uri = Uri.parse(url)
            // An ACTION_VIEW intent lets the system choose the handling app; startActivity throws
            // if nothing can handle the uri.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val activity = AdContext.activity!!
            activity.startActivity(intent)
        }
    }

    open fun show() {
        val activity = AdContext.activity!!
        val builder = AlertDialog.Builder(
            activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )

        // A null or empty title falls back to the notice title resource.
        if(title.isNullOrEmpty()){
            builder.setTitle(ImageLoader.getStringResource(
                AdContext.activity!!,
                "stardust_res_text_ui_notice_title"
            ))
        } else {
            builder.setTitle(title)
        }
        // Update mode overwrites the title chosen above and ignores text entirely.
        if (updateMode) {
            builder.setTitle(ImageLoader.getStringResource(
                AdContext.activity!!,
                "stardust_res_text_ui_update_title"
            ))
            builder.setMessage(ImageLoader.getStringResource(
                AdContext.activity!!,
                "stardust_res_text_ui_update_content"
            ))
            if (!forced) {
                builder.setNegativeButton(ImageLoader.getStringResource(
                    AdContext.activity!!,
                    "stardust_res_text_ui_button_cancel"
                ))
                { dialog, which -> dismissDialog(dialog, which) }
            }
            builder.setPositiveButton(ImageLoader.getStringResource(
                AdContext.activity!!,
                "stardust_res_text_ui_button_ok"
            ))
            { dialog, which -> invokeConfirmAction(this, dialog, which) }
        } else {
            // The regex tolerates spaces around the colon, so "text-align : right" becomes
            // "text-align:end" before the compact HTML parse.
            builder.setMessage(
                Html.fromHtml(
                    text.replace("text-align\\s*:\\s*right".toRegex(), "text-align:end"),
                    Html.FROM_HTML_MODE_COMPACT
                )
            )
            // With forced true, no button is added in this mode.
            if (!forced) {
                builder.setPositiveButton(ImageLoader.getStringResource(
                    AdContext.activity!!,
                    "stardust_res_text_ui_button_ok"
                ))
                { dialog, which -> dismissPositive(dialog, which) }
            }
        }
        val noticeDialog = builder.create()
        noticeDialog.setCancelable(false)
        noticeDialog.setCanceledOnTouchOutside(false)
        // Skips showing on an activity that is already finishing, where attaching a dialog window
        // would fail.
        if (!activity.isFinishing) {
            noticeDialog.show()
        }
    }
}
