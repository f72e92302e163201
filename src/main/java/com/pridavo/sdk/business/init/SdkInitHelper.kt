/*
 * Wires SDK startup and lifecycle callbacks into push registration, analytics identity, crash
 * reporting and the store-review flow. initSdk starts push listening and install-referrer tracking
 * before the base initialization runs. onBecomeActive attaches Firebase Analytics for the current
 * activity, queues user-id registration and posts ad-platform configuration to the main thread.
 * Review handling spans calls: showReviewPopup stamps reviewStartTime when the user accepts, and
 * the next onResume compares the elapsed time with five seconds to post a failure or record a
 * rewarded return, then clears the stamp. requestReviewOrStore picks the in-app review flow or the
 * store page from a remote config value.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.valrorel.nativecrashcatching.FlowCrashLib
import com.valrorel.nativecrashcatching.entity.CrashInitData
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.safedk.android.utils.Logger
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.GoogleLoginConfig
import com.pridavo.sdk.business.PlayStoreHelper
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.dispatchOnToyo
import com.pridavo.sdk.business.WhiteDeviceChecker
import com.pridavo.sdk.business.ad.AdPlatformRegistry
import com.pridavo.sdk.business.facebook.FacebookCallbackManager
import com.pridavo.sdk.business.push.PushEventRouter
import com.pridavo.sdk.business.push.PushRegistry
import com.pridavo.sdk.business.yingxiongmaoxiantuan.StoreGuideThanksDialog
import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.currentTimeMillis
import com.pridavo.sdk.common.util.exitProcess
import com.pridavo.sdk.helper.ImageLoader

class SdkInitHelper internal constructor(internal val manager: SdkInitHandler) : SdkInitializer() {
    /**
     * Stamped with the current time on every onResume and only readable from outside.
     */
    var requestTimeMillis: Long = 0L
        private set

    // Time the user accepted the review popup; 0 when no review is pending
    private var reviewStartTime: Long = 0L

    /**
     * Passed to PushEventRouter in initSdk; asks the given analytics instance for its app instance
     * id and hands a successful result to onFaidReady.
     */
    private fun fetchInstanceId(analytics: FirebaseAnalytics) {
        analytics.appInstanceId.addOnSuccessListener(::onFaidReady);
    }


    /**
     * Push listening and the install-referrer connection begin before the base class
     * initialization runs.
     */
    override fun initSdk(data: Stardust_InitOptions) {
        PushRegistry.getInstance().startListening()
        PushEventRouter.getInstance().register(::fetchInstanceId)
        InstallReferrerTracker().connectAsync()
        super.initSdk(data)
    }

    override fun onBecomeActive(arg: Any?) {
        super.onBecomeActive(arg)
        // Throws if there is no current activity; the analytics instance is set on the router
        // before the user-id callback is registered.
        PushEventRouter.getInstance().analytics = FirebaseAnalytics.getInstance(AdContext.currentActivity()!!)
        PushEventRouter.getInstance().register { s ->
            s.setUserId(ApiUrls.deviceInfo.deviceId)
            s.setUserProperty("did", ApiUrls.deviceInfo.deviceId)
        }
        // Queued rather than called, so ad-platform configuration runs later on the main thread.
        ExecutorDispatcher.postOnMain(::notifyModulesWithAppInfo)
    }

    public override fun runWithCallback(fn: () -> Unit) {
        // With debug on, fn runs only after the white-device check passes; a failed check exits
        // the process. The config fetch and initCrashReporting still run right away without waiting
        // for that async result.
        if (isDebugEnabled()) {
            getBus().registerHandler<Boolean>(1) { _, b, _ ->
                if (b) fn() else exitProcess()
            }.let { WhiteDeviceChecker.checkWhiteDeviceAsync(it) }
        } else {
            fn()
        }
        RemoteConfig.fetchConfigs {}
        initCrashReporting()
    }


    override fun onResume(activity: Any?) {
        requestTimeMillis = currentTimeMillis()
        // Computed before the zero check; when no review is pending the value is unused.
        val elapsed = requestTimeMillis - reviewStartTime
        if (reviewStartTime != 0L) {
            var reward = "0"
            when {
                // Example: accepted at 10000 ms and resumed at 13000 ms gives 3000, under the
                // limit, so reward stays "0" and a failure is posted; resumed at 16000 ms gives
                // 6000, so the review popup is recorded and reward becomes "1".
                elapsed < 5000L -> {
                    GlobalLogger.error {
                        "checkStoreGuide not enough 5 second"
                    }
                    postEvent(EventCode.StoreGuide.ordinal, 0, TextKey.Fail.ordinal, null)
                }
                else -> {
                    PopupRecords.record(PopupRecords.ImageType.REVIEW)
                    GlobalLogger.error {
                        "checkStoreGuide2 show"
                    }
                    reward = "1"
                    // The thanks dialog appears only while a store guide dialog is set.
                    if (YingxiongmaoxiantuanBusiness.storeGuideDialog != null) {
                        StoreGuideThanksDialog().show()
                    }
                }
            }
            // Clearing the stamp keeps later resumes from judging the same review again, so
            // popup_return is pushed once per accepted review.
            reviewStartTime = 0
            Stardust_SDK.pushEvent(
                "popup_return", mapOf(
                    "type" to "review",
                    "reward" to reward
                )
            )
        }
    }

    /**
     * When no store guide dialog is set, only the "popup" event is pushed and no review becomes
     * pending.
     */
    fun showReviewPopup(text: String) {
        Stardust_SDK.pushEvent("popup", mapOf("type" to "review"))
        YingxiongmaoxiantuanBusiness.storeGuideDialog?.let {
            it.showPopup(text) { c ->
                if (c) {
                    Stardust_SDK.pushEvent("popup_click", mapOf("type" to "review"))
                    // Marks a review as pending; onResume measures elapsed time from this
                    // point.
                    reviewStartTime = currentTimeMillis()
                } else {
                    Stardust_SDK.pushEvent("popup_cancel", mapOf("type" to "review"))
                    // A cancel posts the same StoreGuide failure as a return that comes too soon.
                    postEvent(EventCode.StoreGuide.ordinal, 0, TextKey.Fail.ordinal, null)
                }
            }
        }
    }


    override fun applyRemoteConfig() {
        // Only switches web login on; any other value leaves the flag as it was.
        if ("1" == getRemoteString("gg_web_login_enable"))
            GoogleLoginConfig.webLoginEnable = true
    }

    /**
     * Each call hands a new toyoPopup receiver to the global bus. The returned source contributes
     * one handler that forwards activity results to the Facebook callback manager, has no
     * listeners and ignores the queue it is bound to.
     */
    fun createEventHandler(): EventSource {
        getBus().attachHandler("", ReceiverHandler(ResultCodes.toyoPopup, ::dispatchOnToyo))
        return object : EventSource {
            // The getter builds a new list and a new handler each time it is read.
            override val handlers: List<AbstractHandler<*, *>>
                get() = listOf(
                    ReceiverHandler(ResultCodes.activityResult, ::onActivityResult)
                )

            fun onActivityResult(code: Int, result: OnActivityResultData, context: EventHandlerContext) {
                GlobalLogger.error { "onActivityResult - $result" }
                FacebookCallbackManager.onActivityResult(result)
            }

            override val listeners: List<BasicHandler<*>>
                get() = emptyList()

            override fun bindQueue(queue: EventBus) {}
        }
    }


    fun initCrashReporting() {
        // Any throwable during setup, including a missing current activity, goes to SdkDiagnostics
        // instead of propagating.
        try {
            val data = CrashInitData.getInstance().setAppId(AdContext.currentActivity()!!.packageName)
                .setBis("hwapp").setCh("Firabase").setSdkv(ApiUrls.deviceInfo.sdkVersion).setDoMain(ApiUrls.apiDomain.value)
            FlowCrashLib.getInstance()
                .init(AdContext.activity!!, data) { i, k ->
                    GlobalLogger.error {
                        "initFlowCrash ret=$i, msg=" + k
                    }
                    FlowCrashLib.getInstance()
                        .getErrStack(AdContext.currentActivity()!!.packageName) { _, java, c ->
                            if (!java.isNullOrEmpty() && java.length > 5)
                                ApiUrls.pushHelper.report("crash_java", mapOf("msg" to java), priority = 2)
                            if (!c.isNullOrEmpty() && c.length > 5) ApiUrls.pushHelper.report("crash_c", mapOf("msg" to c), priority = 2)
                            FlowCrashLib.getInstance().delErrStack(AdContext.currentActivity()!!.packageName)
                        }
                }
        } catch (throwable: Throwable) {
            SdkDiagnostics.reportException(throwable)
        }
    }

    /**
     * Returns true at once; the outcome arrives later through the completion listener.
     */
    fun requestInAppReview(): Boolean {
        val manager = ReviewManagerFactory.create(AdContext.currentActivity()!!)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(AdContext.currentActivity()!!, reviewInfo).addOnCompleteListener {
                    postEvent(EventCode.RequestView.ordinal, 1, TextKey.Success.ordinal)
                }
            } else {
                // A failed request is reported as an exception but still posts the same
                // RequestView event as success, so listeners get one event either way.
                SdkDiagnostics.reportException(task.exception!!)
                postEvent(EventCode.RequestView.ordinal, 1, TextKey.Success.ordinal)
            }
        }
        return true
    }

    fun openStorePage() {
        val i = Intent(Intent.ACTION_VIEW)
        // The details page is addressed by the current activity's package name and limited to the
        // Play Store app package.
        i.data = Uri.parse("https://play.google.com/store/apps/details?id=" + AdContext.currentActivity()!!.packageName)
        i.setPackage("com.android.vending")
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        safedkStartActivity(AdContext.currentActivity()!!, i)
        // Posted right after the activity is started, without waiting for any result from the
        // store.
        postEvent(EventCode.RequestView.ordinal, 1, TextKey.Success.ordinal)
    }

    fun requestReviewOrStore() {
        // When review_shop is "1", the store page opens. Otherwise the in-app review is requested,
        // and since it always returns true, the method returns without opening the store.
        if ("1" != FirebaseRemoteConfig.getInstance()
                .getString("review_shop") && requestInAppReview()
        ) {
            return
        }
        openStorePage()
    }

    companion object {
        val configHelper = SegmentConfig

        fun getRemoteString(k: String): String = FirebaseRemoteConfig.getInstance().getString(k)

        fun pushUserProperty(key: String, value: String) {
            // Setting the property is handed to the router's register call rather than applied
            // directly.
            PushEventRouter.getInstance().register {
                it.setUserProperty(key, value)
            }
        }

        private fun notifyModulesWithAppInfo() {
            val appInfo = ImageLoader.loadApplicationInfo(AdContext.currentActivity()!!)
            val platforms = AdPlatformRegistry.platforms
            // Every registered platform receives a metadata lookup over the loaded application
            // info and is then asked to preload with 0.
            platforms.forEach { p ->
                p.applyConfig(PlayStoreHelper.MetaDataLookup(appInfo))
                p.preload(0)
            }
        }

        private fun onFaidReady(instanceId: String?) {
            // A null instance id is ignored, so faid stays unchanged and FAIDReady is not sent.
            if (instanceId != null) {
                ApiUrls.deviceInfo.faid = instanceId
                sendEvent(EventCode.FAIDReady.ordinal)
            }
        }

        // Logs the call through SafeDK and starts the activity when an intent is given
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
