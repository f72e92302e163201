package com.pridavo.sdk.business.social

import android.content.Intent
import android.net.Uri
import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import java.io.File

/**
 * The system share sheet for any other type: the url as text, else the image file. fn gets 1 once
 * the sheet opens, 0 when the options hold neither or it cannot open.
 */
object ShareFallback {
    fun share(options: Stardust_SocialShareOptions, fn: (Int) -> Unit) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            if (!options.url.isNullOrEmpty()) {
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, options.url)
            } else if (!options.imgPath.isNullOrEmpty()) {
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(options.imgPath)))
            } else {
                throw Exception("options invalid")
            }
            AdContext.activity!!.startActivity(Intent.createChooser(intent, null))
            fn(1)
        } catch (e: Throwable) {
            SdkDiagnostics.reportException(e)
            fn(0)
        }
    }
}
