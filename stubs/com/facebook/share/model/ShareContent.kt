// Stand-in for Facebook share: the link and photo contents a share dialog posts.
package com.facebook.share.model

import android.graphics.Bitmap
import android.net.Uri

/**
 * Keeps only the content URL; the Facebook class also carries people ids, place, page, ref and
 * hashtag.
 */
abstract class ShareContent<P : ShareContent<P, E>, E>(val contentUrl: Uri?)

class ShareLinkContent private constructor(url: Uri?) : ShareContent<ShareLinkContent, ShareLinkContent.Builder>(url) {
    class Builder {
        private var url: Uri? = null
        fun setContentUrl(url: Uri?) = apply { this.url = url }
        fun build() = ShareLinkContent(url)
    }
}

class SharePhoto private constructor(val bitmap: Bitmap?) {
    class Builder {
        private var bitmap: Bitmap? = null
        fun setBitmap(bitmap: Bitmap?) = apply { this.bitmap = bitmap }
        fun build() = SharePhoto(bitmap)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>) : ShareContent<SharePhotoContent, SharePhotoContent.Builder>(null) {
    class Builder {
        private val photos = mutableListOf<SharePhoto>()
        fun addPhoto(photo: SharePhoto?) = apply { if (photo != null) photos += photo }
        fun build() = SharePhotoContent(photos.toList())
    }
}
