/*
 * Starts and wires the SDK's startup work: push, consent, the notification permission, delayed
 * token fetches, remote config and the advertising id. initSdk runs at startup, and onBecomeActive
 * runs once an Activity is available. Many helpers use currentActivity()!!, so they need an
 * activity to already be current and throw otherwise. Results leave through sendEvent codes and
 * GlobalLogger rather than return values. The Firebase calls are asynchronous, and their listeners
 * post results later. The open methods with empty or fixed bodies let subclasses change behaviour.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.GoogleLoginConfig
import com.pridavo.sdk.business.OnRequestPermissionResultData
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.ad.ConsentManager
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.business.push.PushService
import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.AdContext.currentActivity
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlin.time.DurationUnit
import kotlin.time.toDuration

open class SdkInitializer {
    // The analytics app-instance id the white-device check sends.
    object analyticsHelper {
        fun getLogValue(): String? = ApiUrls.deviceInfo.faid
    }

    /**
     * Runs the steps in this order. The flow-start event carries "gp" as "1" or "0" depending on
     * whether Google Play is installed. The FCM and installation tokens are fetched 30 seconds
     * later on the dispatcher, not right away.
     */
    open fun initSdk(data: Stardust_InitOptions) {
        if (data.showSdkPrivacy) {
            // Accessing the object runs its initializer
            YingxiongmaoxiantuanBusiness
        }
        PushService.start()
        sendFlowStart(data = mutableMapOf("gp" to if (SdkHelper.isGooglePlayInstalled) "1" else "0"))
        ConsentManager.requestConsent()
        // Below Android 13 hasPermission always returns true, so a permission request is only ever
        // made on Android 13 and later.
        if (!hasPermission("android.permission.POST_NOTIFICATIONS")) {
            requestPermission("android.permission.POST_NOTIFICATIONS")
        }
        ExecutorDispatcher.schedule(30.toDuration(DurationUnit.SECONDS), ::fetchTokens)
    }

    open fun onBecomeActive(activity: Any?) {
        // This unchecked cast throws ClassCastException unless the caller passes an Activity.
        // Afterwards the smart cast lets activity be used as an Activity.
        activity as Activity
        AdContext.initWithActivity(activity)
        PushHeartBeatLifecycle.register(activity.application)
        sendEvent(EventCode.OnBecomeActive.ordinal, null, true)
        // Reading value forces the lazy app config to be built now instead of on its first use.
        ApiUrls.appConfigLazy.value
        FirebaseCrashlytics.getInstance().setUserId(ApiUrls.deviceInfo.deviceId)
        SdkDiagnostics.setExceptionHandler(ActivityChangeHandler())
        scheduleAdIdReport()
        ActivationTasks.init()
    }

    /**
     * On Android 13 and later this checks the current activity. Older versions have no runtime
     * notification permission, so it logs and reports the permission as granted.
     */
    fun hasPermission(permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(currentActivity()!!, permission) == PackageManager.PERMISSION_GRANTED
        } else {
            GlobalLogger.log(defaultLog = ::getPermissionDefaultLog)
            true
        }
    }

    fun requestPermission(permission: String) {
        // The reply code from the bus is stored under request code 6012. onPermissionResult later
        // ignores any result whose reqCode differs, so these two values must stay in step.
        val replyCode = getBus().registerHandler(1, ::onPermissionResult)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GlobalLogger.log(defaultLog = ::getPermissionStartLog)
            SdkHelper.putPermissionResultHandler(6012, replyCode)
            // The permission array is fixed, so the argument only affects the earlier
            // hasPermission check, not what is requested.
            currentActivity()?.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 6012)
        }
    }

    fun configureRemoteConfig() {
        // Sets a 720-second (12-minute) minimum between fetches and a 30-second fetch timeout.
        // This only takes effect after the asynchronous settings task completes.
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(720L)
            .setFetchTimeoutInSeconds(30L)
            .build()
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings)
    }

    open fun scheduleAdIdReport() {
        ExecutorDispatcher.executeOnPool(::reportAdId)
    }

    /**
     * Fetches remote config, reporting the outcome under the given event code. A
     * minimumFetchInterval of 0 uses the no-argument fetch, which applies the configured
     * 720-second minimum. Any other value is passed as seconds, so 60 becomes fetch(60L).
     */
    fun fetchRemoteConfig(event: Int, minimumFetchInterval: Int) {
        val listener = RemoteConfigFetchListener(event)
        if (minimumFetchInterval == 0) {
            FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(listener)
        } else {
            FirebaseRemoteConfig.getInstance().fetch(minimumFetchInterval.toLong()).addOnCompleteListener(listener)
        }
    }

    /**
     * Sends RemoteConfigResult(1) only when both the fetch and the activation succeed. A throttled
     * fetch sends 2 along with the time the throttle ends, and any other failure sends 0.
     */
    class RemoteConfigFetchListener(val event: Int) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                FirebaseRemoteConfig.getInstance().activate().addOnCompleteListener { activateTask ->
                    if (!activateTask.isSuccessful) {
                        reportRemoteConfigError(activateTask.exception?.toString() ?: "activate fail")
                        sendEvent(event, RemoteConfigResult(0))
                    } else {
                        sendEvent(event, RemoteConfigResult(1))
                    }
                }
                // Returns so the failure path below does not run. The activation result arrives
                // later through the nested listener.
                return
            }
            reportRemoteConfigError(task.exception?.toString() ?: "fetch fail")
            val exception = task.exception
            if (exception is FirebaseRemoteConfigFetchThrottledException) {
                sendEvent(event, RemoteConfigResult(2, exception.throttleEndTimeMillis))
            } else {
                sendEvent(event, RemoteConfigResult(0))
            }
        }
    }

    open fun isFeatureDisabled(): Boolean {
        return false
    }

    open fun isDebugEnabled(): Boolean {
        return GoogleLoginConfig.recordingScreen
    }

    /**
     * The callback runs first, and the native check runs only after it returns without throwing.
     */
    open fun runWithCallback(callback: () -> Unit) {
        callback.invoke()
        NativeCheck.runNativeCheck()
    }

    open fun onSdkInitFinished() {
    }

    open fun applyRemoteConfig() {
    }

    private fun fetchTokens(): Unit {
        fetchFcmToken()
        fetchInstallationToken()
    }

    open fun fetchFcmToken(): Unit {
        // A listener tied to an activity is removed when that activity stops, so a token that
        // arrives after the stop is never logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(currentActivity()!!, ::onFcmTokenFetched)
    }

    fun fetchInstallationToken(): Unit {
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(::onInstallationTokenFetched)
    }

    private fun onFcmTokenFetched(task: Task<String>) {
        if (!task.isSuccessful) return
        GlobalLogger.log { getFcmTokenMessage(task) }
    }

    private fun onInstallationTokenFetched(task: Task<InstallationTokenResult>) {
        // Failed tasks and null results are skipped, because the message reads result.token.
        if (!task.isSuccessful || task.result == null) return
        GlobalLogger.logDebug { getInstallationTokenMessage(task) }
    }

    open fun onResume(activity: Any?) {
        GlobalLogger.log(defaultLog = ::getMainIntentLog)
    }

    private fun onPermissionResult(replyCode: Int, result: OnRequestPermissionResultData?, context: EventHandlerContext) {
        GlobalLogger.log(defaultLog = ::getNotificationRequestLog)
        // Ignores null results and results for other request codes. An interrupted request with an
        // empty grantResult falls through to the denied branch.
        if (result == null || result.reqCode != 6012) return

        // An empty grantResult, as when the request is interrupted, counts as denied.
        val acquired = result.grantResult.isNotEmpty() && result.grantResult[0] == PackageManager.PERMISSION_GRANTED
        if (acquired) {
            GlobalLogger.log(defaultLog = ::getPermissionGrantedLog)
        } else {
            GlobalLogger.log(defaultLog = ::getPermissionDeniedLog)
        }
    }

    companion object {
        /**
         * getAdvertisingIdInfo blocks and must not run on the main thread, so reportAdId reaches
         * it through executeOnPool. Every Throwable, including the one from a missing current
         * activity, is reported and turned into null.
         */
        fun getAdvertisingId(): String? {
            return try {
                AdvertisingIdClient.getAdvertisingIdInfo(currentActivity()!!).id
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e)
                null
            }
        }

        fun setUserProperty(key: String, value: String) {
            FirebaseAnalytics.getInstance(currentActivity()!!).setUserProperty(key, value)
        }

        fun getRemoteConfigString(key: String): String {
            return FirebaseRemoteConfig.getInstance().getString(key)
        }

        fun getPermissionDefaultLog(): String {
            return "checkNotificationPermission 在 Android 12 及以下版本，通知权限默认授予"
        }

        fun getMainIntentLog(): String {
            return "mainIntentData - ${NativeCheck.takePendingUri()}"
        }

        fun getNotificationRequestLog(): String {
            return "requestNotificationPermission 请求权限回调"
        }

        fun getPermissionGrantedLog(): String {
            return "requestNotificationPermission 请求权限回调 授予成功"
        }

        fun getPermissionDeniedLog(): String {
            return "requestNotificationPermission 请求权限回调 授予失败， 被拒绝"
        }

        fun getPermissionStartLog(): String {
            return "requestNotificationPermission 开始请求权限"
        }

        private fun reportAdId() {
            // With no id, nothing is stored and FAIDReady is not sent.
            val adId = getAdvertisingId() ?: return

            // The id is stored in deviceInfo before FAIDReady is sent, so a handler that reads
            // deviceInfo.adid for that event sees the new value. The id is also saved under
            // "ad_id" in the key-value store.
            ApiUrls.deviceInfo.adid = adId
            sendEvent(EventCode.FAIDReady.ordinal)
            AdContext.setAdId(adId)

            KeyValueStore.getStorage().encodeString("ad_id", adId)
        }

        fun getFcmTokenMessage(task: Task<String>): String = "fcmToken=${task.result}"

        fun getInstallationTokenMessage(task: Task<InstallationTokenResult>): String = "abToken=${task.result.token}"
    }
}
