/*
 * Shares either a link or a local image through the Facebook share dialog or the Messenger dialog.
 * The outcome goes to a callback as an int: 1 on success, 0 on cancel, on error or on any failure
 * during setup. Building the content and showing the dialog sit in one try block, so setup
 * failures are reported to diagnostics and become fn(0) instead of being thrown. Completion
 * arrives through ShareCallback, which is registered on the shared FacebookCallbackManager.
 */
package com.pridavo.sdk.business.facebook

import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.wrapAsSdkException

class FacebookShare {
    companion object {
        private val logger = ClassLogger(FacebookShare::class)
    }

    /**
     * If url is non-empty, only the link is shared and imgPath is ignored. If both url and imgPath
     * are null or empty, the call ends with fn(0).
     */
    fun share(messenger: Boolean, options: Stardust_SocialShareOptions, fn: (resp: Int) -> Unit) {
        try {
            var mSharingContent: ShareContent<*, *>

            if (!options.url.isNullOrEmpty()) {
                val mContentUrl = Uri.parse(options.url)
                mSharingContent = ShareLinkContent.Builder()
                    .setContentUrl(mContentUrl)
                    .build()
            } else if (!options.imgPath.isNullOrEmpty()) {
                val bitmap = BitmapFactory.decodeFile(options.imgPath)
                val sharePhoto = SharePhoto.Builder().setBitmap(bitmap).build()
                mSharingContent = SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .build()
            } else {
                throw Exception("options invalid")
            }
            var shareDialog =
                if (messenger) MessageDialog(AdContext.activity) else ShareDialog(AdContext.activity!!)
            // A new ShareCallback bound to this call's fn is registered on every call.
            shareDialog.registerCallback(
                FacebookCallbackManager.getCallbackManager(),
                ShareCallback(fn)
            )
            // A false canShow is turned into an exception so that it takes the same
            // report-and-fn(0) path as other setup failures.
            if (shareDialog.canShow(mSharingContent)) {
                shareDialog.show(mSharingContent)
            } else {
                throw Exception("canShow fail")
            }
        } catch (e: Throwable) {
            // Setup errors are wrapped with the tag "facebook_share_error" before reporting, while
            // errors from the SDK in onError are reported unwrapped.
            SdkDiagnostics.reportException(e.wrapAsSdkException("facebook_share_error"))
            fn(0)
        }
    }

    /**
     * Maps the three Facebook outcomes onto fn: 1 for success and 0 for both cancel and error.
     * Only errors are also sent to diagnostics.
     */
    internal class ShareCallback(private var fn: (Int) -> Unit) :
        FacebookCallback<Sharer.Result> {
        companion object {
            fun successMessage(): String {
                return "success"
            }

            fun errorMessage(): String {
                return "error"
            }

            fun cancelMessage(): String {
                return "cancel"
            }
        }

        override fun onSuccess(result: Sharer.Result) {
            logger.log { successMessage() }
            fn(1)
        }

        override fun onCancel() {
            logger.log { cancelMessage() }
            fn(0)
        }

        override fun onError(error: FacebookException) {
            logger.error {
                errorMessage()
            }
            SdkDiagnostics.reportException(error)
            fn(0)
        }
    }
}
