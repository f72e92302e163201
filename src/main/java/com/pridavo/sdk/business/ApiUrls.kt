package com.pridavo.sdk.business

import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.business.push.PushClient
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.business.login1.UserInfo
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.HttpDefaults
import com.pridavo.sdk.common.util.readMeta
import com.pridavo.sdk.helper.ImageLoader
import kotlinx.atomicfu.atomic
import com.pridavo.sdk.common.AppConfig as CommonConfig

/**
 * The SDK's shared state and the URLs of its server.
 */
object ApiUrls {
    /**
     * The server's host: the app's meta-data stardust_res_API_HOST, read once on first use, until
     * remote config names another.
     */
    val apiDomain by lazy {
        val host = readMeta(ImageLoader.loadApplicationInfo(AdContext.activity!!).metaData, "stardust_res_API_HOST")
        // A host given with a port is a plain local server.
        if (':' in host) HttpDefaults.httpScheme = "http"
        atomic(host)
    }

    val config = Config()

    /**
     * The app's settings from its meta-data, read on first use.
     */
    val appConfigLazy = lazy { AppConfigLoader.loadAppConfig() }

    val deviceInfoLazy = lazy { SdkHelper.createDeviceInfo() }
    val deviceInfo by deviceInfoLazy

    val settings = Settings()
    val eventFilter = EventFilter()

    /**
     * Seconds an ad preload may take before the waiting show gives up.
     */
    val timeoutSeconds = atomic(30)

    fun getCountry(): String = userInfo.getCountryCode().orEmpty()

    /**
     * The logged-in user, filled by the login flows and cleared at logout.
     */
    val userInfo = UserInfo()

    /**
     * True once the server has given the session its login token (/sdk/user/info).
     */
    fun isLoggedIn() = userInfo.getLoginToken() != null

    val nativeSupported = atomic(false)

    /**
     * The flow client: events and reports to the server's /flowsdk paths.
     */
    val pushHelper = PushClient()

    val mockAds = atomic(false)

    /**
     * The game's charge callback, stored by ChargeSetCallback and told of each delivered charge.
     */
    val chargeCallback = atomic<((Int, String, Stardust_DataCharge) -> Unit)?>(null)

    /**
     * The game's callback from Stardust_SDK.activeSetCallback, told of account events ("logout").
     */
    val activeCallback = atomic<((String?, String?) -> Unit)?>(null)

    /**
     * Charging: 0 not supported, 1 ready, 2 not ready yet (the store is not connected).
     */
    val chargeState = atomic(2)

    fun chargeMode(): Int = chargeState.value

    fun describeState(): String = "sdkv=${config.sdkVersion},native=${nativeSupported.value}"

    fun buildUrl(path: String): String = apiDomain.value.let { "${HttpDefaults.scheme()}://$it$path" }

    /**
     * A path under base: a full URL is used as it is, a bare host gets the server scheme, and an
     * empty base means the server.
     */
    fun buildUrl(base: String?, path: String): String = when {
        base.isNullOrEmpty() -> buildUrl(path)
        "://" in base -> base + path
        else -> "${HttpDefaults.scheme()}://$base$path"
    }

    class Config {
        val appName: String
            get() = AdContext.activity!!.run { applicationInfo.loadLabel(packageManager).toString() }

        /**
         * The decoded app key, set by AppConfigLoader.loadAppConfig.
         */
        val appKey = atomic("")
        val signKey: String get() = appKey.value
        val sdkVersion = CommonConfig.sdkVersion

        /**
         * No region until the server redirects to one.
         */
        val fallbackDomain: String? = null
        val isConsolidatedMode = false

        // the key mixed into the hashed uid sent as the account key
        fun getHashKey() = appKey.value

        // the login types the login dialog offers, as far as it has a button for them
        fun getLoginTypes() = LoginType.entries.map { it.name }

        fun isCancelEnabled() = false
        val chargeHookEnabled = false
        val notifyDisabled = false
        val localMode = false
        val defaultLocale = "us"
    }

    class Settings {
        // the features named in the init reply; none is switched on here
        val features = atomic(emptyList<String>())
    }

    class EventFilter {
        // no event category is held back
        fun isBlocked(code: Int) = false
    }
}
