/*
 * Reads screen, orientation, clipboard and version facts; every call in DeviceSettings goes
 * through the current activity, while DisplayHelper converts density-independent sizes for
 * whatever context it is given.
 */
package com.pridavo.sdk.helper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.pridavo.sdk.common.AdContext

/**
 * Facts about the device and screen, read from the current activity.
 */
object DeviceSettings {
    /**
     * Evaluated on each access, so it follows whichever activity is current, and throws when none
     * is set.
     */
    private val activity get() = AdContext.activity!!

    /** Width by height in pixels, e.g. "1080x2400". */
    fun getScreenSize(): String = activity.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }

    fun isLandscape(): Boolean = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isLargeScreen(): Boolean = (activity.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    fun copyText(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    fun getPackageVersion(): String = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
    fun getOsVersion(): String = Build.VERSION.RELEASE
    fun getDeviceName(): String = Build.MODEL
}

object DisplayHelper {
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25
     * + 0.5 = 26.75, so 26.
     */
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
