// Stand-in for Facebook share (plain): a dialog that posts the content on "Share" and reports success, or cancel on "Cancel".
package com.facebook.share.widget

import android.app.Activity
import android.app.AlertDialog
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhotoContent

open class ShareDialog(private val activity: Activity?) {
    private var callback: FacebookCallback<Sharer.Result>? = null

    protected open val title = "Facebook"

    fun registerCallback(manager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        this.callback = callback
    }

    fun canShow(content: ShareContent<*, *>): Boolean = activity != null && when (content) {
        is ShareLinkContent -> content.contentUrl != null
        is SharePhotoContent -> content.photos.isNotEmpty() && content.photos.all { it.bitmap != null }
        else -> false
    }

    /**
     * The Facebook SDK hands content to its app or web dialog; this stub shows a plain alert
     * instead, reporting success or cancel from its buttons.
     */
    fun show(content: ShareContent<*, *>) {
        val text = content.contentUrl?.toString() ?: "${(content as SharePhotoContent).photos.size} photo(s)"
        AlertDialog.Builder(activity).setTitle(title).setMessage(text).setCancelable(false)
            .setPositiveButton("Share") { _, _ -> callback?.onSuccess(Sharer.Result(System.nanoTime().toString())) }
            .setNegativeButton("Cancel") { _, _ -> callback?.onCancel() }
            .show()
    }
}

class MessageDialog(activity: Activity?) : ShareDialog(activity) {
    override val title = "Messenger"
}
