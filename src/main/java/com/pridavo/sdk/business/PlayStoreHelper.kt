/*
 * Opens a store link on the main thread, falling back to the host app's Play Store page when no
 * link is given. It also configures each registered ad platform from the app's metadata.
 * MetaDataLookup adapts ApplicationInfo into a key-to-string function that is handed to each
 * platform.
 */
package com.pridavo.sdk.business

import android.content.pm.ApplicationInfo
import com.pridavo.sdk.business.ad.AdPlatformRegistry
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.util.readMeta
import com.pridavo.sdk.helper.ImageLoader

object PlayStoreHelper {
    fun openStoreAsync(open: Boolean,storeUrl: String?) {
        ExecutorDispatcher.runOnMainThread {
            openStore(storeUrl,open)
        }

    }

    private fun openStore(storeUrl: String?, open: Boolean) {
        var url = storeUrl
        // Both null and empty input fall back to the Play Store details page for the current
        // activity's package name. AdContext.activity must be set or this throws.
        if (url.isNullOrEmpty()) {
            val activity = AdContext.activity!!
            url ="https://play.google.com/store/apps/details?id=${activity.packageName}"

        }
        UrlLauncher.openUrl(open, url)
    }

    fun init(){
    }

    /**
     * For every registered platform, applyConfig runs before preload(0). AdContext.activity must
     * be non-null.
     */
    fun initAdListeners() {
        val applicationInfo = ImageLoader.loadApplicationInfo(AdContext.activity!!)

        AdPlatformRegistry.platforms.forEach {
            it.run {
                applyConfig(MetaDataLookup(applicationInfo))
                preload(0)
            }
        }
    }

    /**
     * Reads info.metaData on each call rather than caching it, so every lookup sees the bundle as
     * it is at call time.
     */
    class MetaDataLookup(private val info: ApplicationInfo) : (String) -> String {
        override operator fun invoke(key: String): String {
            val metaData = info.metaData
            return readMeta(metaData, key)
        }

    }

}
