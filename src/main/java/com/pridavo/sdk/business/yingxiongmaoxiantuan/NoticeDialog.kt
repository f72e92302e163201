/*
 * Builds and shows a dialog from an inflated layout, filling one title view, one content view and
 * two buttons that ViewLookup finds by resource name. show() makes a non-cancelable AlertDialog on
 * AdContext.activity and wires the close button first. It then either fills in the update strings
 * or renders text as HTML, and shows the window unless the activity is finishing.
 * makeSpansClickable rebuilds a TextView's link spans as UrlSpan ranges. The companion holds the
 * click handlers, which dismiss the dialog or run confirmAction.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader
import com.pridavo.sdk.helper.dialog.AlertBuilder

/**
 * Shows either the update prompt or a rich-text notice from the AlertBuilder state. updateMode
 * picks the branch, and forced decides which buttons can close the dialog.
 */
class NoticeDialog(title: String?, text: String, forced:Boolean): AlertBuilder(title, text, forced) {

    /**
     * Needs AdContext.activity to be set, since each !! throws NullPointerException when it is
     * null. Every call builds and shows a new dialog.
     */
    override fun show() {
        val alertDialog =
            AlertDialog.Builder(AdContext.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // With cancel turned off, the back key and outside taps do nothing, so only the buttons
        // wired below can close the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        val layoutId = ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_yingxiongmaoxiantuan_notice_dialog")
        val view = LayoutInflater.from(AdContext.activity)
            .inflate(layoutId, null)
        alertDialog.setView(view)
        // This is the close button's default handler. The non-forced update branch replaces it,
        // and both forced branches hide the button.
        val closeButton = (ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_stardust_notice_close", view) as Button).also {
            it.setOnClickListener {
                dismissDialog(alertDialog, it)
            }
        }

        val titleTextView =
            ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_stardust_notice_title", view) as TextView
        val contentTextView =
            ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "tv_stardust_notice_content", view) as TextView
        val confirm = (ViewLookup.findView(AdContext.activity, ImageLoader, AdContext.activity, "btn_stardust_notice_ok", view) as Button)

        if (this.updateMode) {
            titleTextView.text = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_update_title")
            contentTextView.text = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_update_content")
            contentTextView.textSize = 16f
            if (!this.forced) {
                closeButton.visibility = View.VISIBLE
                closeButton.setOnClickListener {
                    dismissOnUpdateClose(alertDialog, it)
                }
            } else {
                // A forced update has no close control left, and the confirm button only runs
                // confirmAction without dismissing.
                closeButton.visibility = View.GONE
            }

            // The dialog stays open after the callback. Any throwable from confirmAction is logged, not
            // rethrown.
            confirm.setOnClickListener {
                invokeUpdateCallback(this@NoticeDialog, it)
            }
        } else {
            // A null or empty title falls back to the notice title string resource.
            if (this.title.isNullOrEmpty()) {
                titleTextView.text = ImageLoader.getStringResource(AdContext.activity!!, "stardust_res_text_ui_notice_title")
            } else {
                titleTextView.text = this.title
            }
            // Html.fromHtml reads text-align only as start, center or end. This maps any spacing
            // of the right value, such as "text-align : right", to "text-align:end".
            val html =
                this.text.replace("text-align\\s*:\\s*right".toRegex(), "text-align:end")
        
            @Suppress("DEPRECATION")
            val richText = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            // Sets LinkMovementMethod on the view so that its clickable spans receive taps.
            makeSpansClickable(AdContext.activity!!, contentTextView)
            contentTextView.text = richText
            // A forced notice hides both buttons, and cancel is disabled above, so the dialog
            // offers no way to close it.
            if (this.forced) {
                confirm.visibility = View.GONE
                closeButton.visibility = View.GONE
            } else {
                confirm.visibility = View.VISIBLE
                confirm.setOnClickListener {
                    dismissOnNoticeClose(alertDialog, it)
                }
            }
        }

        // A finishing activity gets no dialog; the dialog object is built but never shown.
        if (!AdContext.activity!!.isFinishing) {
            alertDialog.show()
            // The transparent background and wrap-content size are applied after show(), so the
            // layout's own drawable frames the content.
            val window: Window? = alertDialog.window;
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Rebuilds the view's current text, keeping only its link (URLSpan) spans, each recreated as
     * a UrlSpan with mContext. clearSpans drops every other span. Text that is not Spannable is
     * left as it is.
     */
    fun makeSpansClickable(mContext: Context, tv: TextView) {
        tv.movementMethod = LinkMovementMethod.getInstance()
        if (tv.text is Spannable) {
            val text: Spannable = tv.text as Spannable
            val spans: Array<URLSpan> =
                text.getSpans(0, text.length, URLSpan::class.java)
            // The builder copies the characters and spans, and clearSpans then removes them all,
            // so only the spans set in the loop remain.
            val ssb = SpannableStringBuilder(text)
            ssb.clearSpans()
            for (span in spans) {
                val urlStr = span.url
                val autourlspan: UrlSpan = UrlSpan(urlStr, mContext)
                // Offsets are read from the original text and fit ssb, because ssb holds the same
                // characters. With EXCLUSIVE_INCLUSIVE, text inserted at a span's end joins that
                // span.
                val start: Int = text.getSpanStart(span)
                val end: Int = text.getSpanEnd(span)
                ssb.setSpan(autourlspan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            }
            tv.text = ssb
        }
    }


    /**
     * Carries a link address and a Context alongside the clickable range that makeSpansClickable
     * gives it.
     */
    internal class UrlSpan(mUrl: String, mContext: Context) : ClickableSpan() {
        val urlStr: String
        val context: Context;

        init {
            this.context = mContext;
            this.urlStr = mUrl;
        }

        override fun onClick(widget: View) {
        }
    }

    companion object {
        private fun dismissDialog(dialog: AlertDialog, it: View) {
            dialog.dismiss()
        }

        /**
         * confirmAction is read from the dialog when the tap happens; when it is null, the tap
         * does nothing.
         */
        private fun invokeUpdateCallback(self: NoticeDialog, it: View) {
            kotlin.runCatching {
                self.confirmAction?.invoke()
            }.onFailure {
                GlobalLogger.error(it) { "NoticeDialog updateFn error" }
            }
        }

        private fun dismissOnUpdateClose(dialog: AlertDialog, it: View) {
            dialog.dismiss()
        }

        private fun dismissOnNoticeClose(dialog: AlertDialog, it: View) {
            dialog.dismiss()
        }
    }
}
