package com.pridavo.sdk.helper

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.readMeta

/**
 * Looks up the app's resources by name, reads its meta-data and loads remote images.
 */
object ImageLoader {
    private fun id(context: Context, name: String, type: String) =
        context.resources.getIdentifier(name, type, context.packageName)

    fun getLayoutId(activity: Activity, name: String): Int = id(activity, name, "layout")
    fun getViewId(activity: Activity, name: String): Int = id(activity, name, "id")
    fun getDrawableId(activity: Activity, name: String): Int = id(activity, name, "drawable")
    fun getStringId(activity: Activity, name: String): Int = id(activity, name, "string")

    fun getStringResource(activity: Activity, name: String): String = activity.getString(getStringId(activity, name))

    /** The string resource of that name, or null when there is none. */
    fun localize(activity: Activity, key: String): String? =
        getStringId(activity, key).takeIf { it != 0 }?.let { activity.getString(it) }

    fun loadApplicationInfo(activity: Activity): ApplicationInfo =
        activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)

    fun readMetaData(key: String): String = readMeta(loadApplicationInfo(AdContext.activity!!).metaData, key)

    /** cb runs on the main thread, with null when the download or the decoding fails. */
    fun loadImage(url: String, cb: (Bitmap?) -> Unit) {
        HttpClient.send(HttpRequest("GET", url).withFollowRedirects(true), { error, result ->
            val bytes = if (error == null) (result!!.payload as ByteArrayData).data else null
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ExecutorDispatcher.postOnMain { cb(bitmap) }
        })
    }
}
