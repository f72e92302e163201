/*
 * Builds an AppConfig from the application's manifest metadata. As a side effect it deciphers the
 * app key with the SOLAR key entry and stores the result in ApiUrls.config. It also looks up
 * TextKey strings through ImageLoader.localize and shows notices. For a notice,
 * YingxiongmaoxiantuanBusiness may handle it first, and AlertBuilder is used otherwise.
 * loadAppConfig and getLocalizedText throw if AdContext.activity is not set.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.util.StringCipher
import com.pridavo.sdk.common.util.readMeta
import com.pridavo.sdk.helper.ImageLoader
import com.pridavo.sdk.helper.dialog.AlertBuilder

object AppConfigLoader {
    fun loadAppConfig(): AppConfig {
        val metaData = ImageLoader.loadApplicationInfo(AdContext.activity!!).metaData
        val appKeyEncoded = readMeta(metaData, "stardust_res_APP_KEY")
        val signKeyEncoded = readMeta(metaData, "stardust_res_SOLAR_APP_KEY")
        // Only the deciphered key goes into ApiUrls.config. The returned AppConfig still holds
        // appKeyEncoded.
        val appKey = StringCipher.decipher(signKeyEncoded, appKeyEncoded).decodeToString()

        GoogleLoginConfig.loadMetaData(metaData)

        ApiUrls.config.appKey.value = appKey

        // Only the exact string "1" enables auto start, so a missing entry or "true" leaves it
        // false.
        val autoStart = "1" == readMeta(metaData, "stardust_res_AUTO_START")
        val bannerId = readMeta(metaData, "stardust_res_AD_BANNER_UNION_ID")
        val appOpenId = readMeta(metaData, "stardust_res_AD_APP_OPEN_UNION_ID")
        val rewardedId = readMeta(metaData, "stardust_res_AD_REWARD_UNION_ID")
        val interId = readMeta(metaData, "stardust_res_AD_INTER_UNION_ID")

        val appId = readMeta(metaData, "stardust_res_APP_ID")
        val apiKey = readMeta(metaData, "stardust_res_APP_PARAM1")
        return AppConfig(appId, appKeyEncoded, apiKey, autoStart, bannerId, appOpenId, rewardedId, interId)
    }

    fun getLocalizedText(text: TextKey): String {
        // Uses the enum constant's name when no localized string exists for its key.
        return ImageLoader.localize(AdContext.activity!!, text.key) ?: text.name
    }

    fun showDialogAsync(title:String?,content:String,cancelable:Boolean) {
        // Posts to the main thread so callers on any thread can build the dialog safely there.
        ExecutorDispatcher.runOnMainThread {
            showDialog(title,content,cancelable)
        }
    }

    fun showDialog(title:String?,content:String,cancelable:Boolean) {
        if (YingxiongmaoxiantuanBusiness.showNotice(title, content, cancelable)) {
            return
        }
        AlertBuilder(title, content, cancelable).show()
    }
}

fun TextKey.localized(): String = AppConfigLoader.getLocalizedText(this)
