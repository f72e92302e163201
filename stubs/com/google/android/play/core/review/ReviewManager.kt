// Stand-in for Play in-app review: the flow completes at once; the store shows no review card here.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo internal constructor(val packageName: String)

class ReviewManager internal constructor(private val context: Context) {
    fun requestReviewFlow(): Task<ReviewInfo> = Task<ReviewInfo>().complete(ReviewInfo(context.packageName), null)

    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void?> = Task<Void?>().complete(null, null)
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager(context.applicationContext ?: context)
}
