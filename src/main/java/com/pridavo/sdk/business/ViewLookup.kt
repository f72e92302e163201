/*
 * Finds a child view by resolving a name or id string against context, then searching the given
 * view.
 */
package com.pridavo.sdk.business

import android.app.Activity
import android.view.View
import com.pridavo.sdk.helper.ImageLoader

object ViewLookup {
    fun findView(
        activity: Activity?,
        imageLoader: ImageLoader,
        context: Activity?,
        idOrName: String,
        view: View
    ): View? {
        // Both activity and context must be non-null, or this throws.
        activity!!
        val id = imageLoader.getViewId(context!!, idOrName)
        return view.findViewById(id)
    }

    /**
     * Both overloads erase to one JVM signature, hence the JvmName. A wrong T fails at the
     * caller's use, not here.
     */
    @JvmName("findTypedView")
    fun <T : View> findView(activity: Activity?, imageLoader: ImageLoader, context: Activity?, idOrName: String, view: View): T =
        @Suppress("UNCHECKED_CAST") (findView(activity, imageLoader, context, idOrName, view) as T)
}
