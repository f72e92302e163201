/*
 * Wires the SDK's startup into the event bus: it supplies handlers for the lifecycle, init,
 * review, store-guide and FAID event codes, and registers the init flow and any extra source from
 * the review helper when bound to a queue. onCreate must run first and only once; it attaches the
 * helper, installs diagnostic name resolvers and can queue an automatic init. callInit runs the
 * init flow once, then builds the init data after the flow and the helper are both ready. The
 * inited flag lets later init calls reply at once with fresh data.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.Stardust_DataInit
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.down.DownEventManager
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.DeviceIds
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.isDebuggable

/**
 * Core SDK initialization event source.
 *
 * Registers the handlers for:
 * - the lifecycle callbacks (OnCreate, OnResume),
 * - SDK initialization (Init),
 * - the review request and the store guide,
 * - reporting the FAID state (FAIDReady).
 */
internal class SdkInitHandler : EventSource {
    /**
     * The helper receives this source, and initFlow takes the helper, so both share one
     * SdkInitHelper instance.
     */
    private val helper = SdkInitHelper(this)
    private val initFlow = InitFlowHelper(helper, logger)
    /**
     * Set only inside the init lambda, so it stays false until the first init completes through
     * the flow.
     */
    private var inited = false
    private var onCreateCalled = false

    /**
     * Each handler maps an EventCode ordinal to a method; addEvents attaches further codes to the
     * Init, StoreGuide and FAIDReady handlers.
     */
    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            ReceiverHandler(EventCode.OnCreate.ordinal, ::onCreate),
            ReceiverHandler(EventCode.OnResume.ordinal, ::onResume),
            EventHandler(EventCode.Init.ordinal, ::callInit, 0)
                .addEvents(EventCode.OnCreate.ordinal, EventCode.OnBecomeActive.ordinal),
            EventHandler(
                EventCode.RequestView.ordinal,
                ::callRequestReview
            ),
            EventHandler(
                EventCode.StoreGuide.ordinal,
                ::callStoreGuide
            ).addEvents(EventCode.Login.ordinal),
            ReceiverHandler(EventCode.FAIDReady.ordinal, ::onFAIDReady)
                .addEvents(EventCode.Login.ordinal)
        )

    override val listeners: List<BasicHandler<*>>
        get() = EMPTY_LISTENERS

    /**
     * initFlow must be registered on the queue before callInit starts it; the helper's extra
     * source holds the activity-result receiver (and registers the toyo one).
     */
    override fun bindQueue(queue: EventBus) {
        queue.registerManager(initFlow)
        queue.registerManager(helper.createEventHandler())
    }

    private fun onCreate(code: Int, context: Any?, globals: EventHandlerContext) {
        logger.debug { onCreateLogMessage() }
        // A repeated onCreate is reported to diagnostics and ignored, so the helper, the heartbeat
        // and DownEventManager start only once.
        if (onCreateCalled) {
            SdkDiagnostics.reportException(SdkException("duplicate onCreate"))
            return
        }
        onCreateCalled = true
        // From here on, diagnostics show event and result codes through the companion resolvers.
        SdkDiagnostics.setCodeResolver {
            describeEventCode(it)
        }
        SdkDiagnostics.setFallbackResolver {
            getResultMessage(it)
        }

        helper.onBecomeActive(context)
        // The Blaze remote config (API domain) needs the activity the helper has just set.
        initBlazeRemoteConfigAsync()
        FlowHeartBeat.start()

        if (ApiUrls.appConfigLazy.value.autoStart) {
            // Automatic init is queued through ExecutorDispatcher rather than called inline, so it
            // does not run inside this handler call.
            ExecutorDispatcher.postOnMain { autoStartInit() }
        }

        DownEventManager.refreshAll()
    }

    private fun onResume(code: Int, context: Any?, globals: EventHandlerContext) {
        logger.debug { onResumeLogMessage() }
        helper.onResume(context)
    }

    private fun callInit(code: Int, options: Stardust_InitOptions, globals: EventHandlerContext) {
        logger.debug { describeInitedState(inited) }
        // Builds the reply from current config, so a repeat call after init returns fresh values
        // rather than a cached object; the native flag is true only on android with
        // nativeSupported set.
        val init: () -> Unit = {
            val data = Stardust_DataInit(
                DeviceIds.deviceId(),
                ApiUrls.config.appName,
                options.appv,
                ApiUrls.config.appKey.value,
                ApiUrls.config.sdkVersion,
                ApiUrls.settings.features.value.joinToString(","),
                isDebuggable(),
                DeviceIds.platform == "android" && ApiUrls.nativeSupported.value,
                false
            )
            inited = true
            logger.debug { describeInitData(inited, data) }
            postEvent(code, 1, TextKey.Success.ordinal, data)
        }
        // Once inited, later calls skip the whole flow and post success at once.
        if (inited) {
            init()
            return
        }
        // The app version from the options is written into config before remote config loads and
        // the flow starts.
        ApiUrls.deviceInfo.appv = options.appv
        RemoteConfig.loadCachedConfigs()
        helper.configureRemoteConfig()
        initFlow.reset()
        initFlow.start()
        helper.initSdk(options)
        // This must be set before the init lambda runs, because the lambda reads nativeSupported
        // when it builds the data.
        ApiUrls.nativeSupported.value = !helper.isFeatureDisabled()
        // Success is posted only after the flow finishes and the helper reports ready; no failure
        // result is posted on this path.
        initFlow.whenDone {
            helper.runWithCallback(init)
        }
    }

    private fun callRequestReview(code: Int, ignore: Unit, globals: EventHandlerContext) {
        // The request is tracked even when remote config then turns the popup off with a Fail
        // result.
        ApiUrls.pushHelper.report("requestReview", emptyMap())
        if (RemoteConfig.getConfig("review_pop_sdk") == "0") {
            postEvent(code, 0, TextKey.Fail.ordinal, null)
        } else {
            helper.requestReviewOrStore()
        }
    }

    private fun callStoreGuide(code: Int, ignore: Unit, globals: EventHandlerContext) {
        // Unlike review requests, the gate comes before tracking, so a disabled store guide is
        // never tracked.
        if (RemoteConfig.getConfig("review_popup") != "1") {
            postEvent(code, 0, TextKey.Fail.ordinal, null)
            return
        }
        ApiUrls.pushHelper.report("requestStoreGuide", emptyMap())
        PopupConfigLoader.fetch(PopupConfigLoader.Kind.REVIEW) {
            // The result arrives in a callback, so the event's reply is posted later from
            // onStoreGuideResult.
            onStoreGuideResult(code, it)
        }
    }

    // Status 1 shows the store guide text; other known statuses report failure
    private fun onStoreGuideResult(code: Int, result: PopupConfigLoader.Result) {
        // Statuses outside 0 to 3 post no result.
        when (result.status) {
            0, 2 -> postEvent(code, 0, TextKey.Fail.ordinal, null)
            1 -> {
                val text = result.text
                if (!text.isNullOrEmpty()) {
                    helper.showReviewPopup(text)
                } else {
                    SdkDiagnostics.reportException(Exception("callStoreGuide text is null or empty"))
                    postEvent(code, 0, TextKey.Fail.ordinal, null)
                }
            }

            3 -> {
                // Status 3 also stores checkReviewPop as true before reporting failure.
                KeyValueStore.getStorage().encodeBool("checkReviewPop", true)
                postEvent(code, 0, TextKey.Fail.ordinal, null)
            }
        }
    }

    // Reports the FAID state to the flow event endpoint; states other than 1 and 2
    // are skipped while the event filter blocks 2
    private fun onFAIDReady(
        code: Int,
        value: Pair<Int, String>?,
        globals: EventHandlerContext
    ) {
        // A null value gives a null category and falls to the else branch; for categories 2 and 3
        // value is non-null, so the !! cannot fail.
        val category = value?.first
        val data: Map<String, String> = when (category) {
            1 -> emptyMap()
            2 -> mapOf("mst" to value!!.second)
            3 -> {
                // Category 3 and unrecognised categories are dropped while filter code 2 is
                // blocked; categories 1 and 2 are always sent.
                if (ApiUrls.eventFilter.isBlocked(2)) {
                    return
                }
                mapOf("rg" to value!!.second)
            }

            else -> {
                if (ApiUrls.eventFilter.isBlocked(2)) {
                    return
                }
                emptyMap()
            }
        }
        // The payload nests the category's map under data, for example category 2 with mst set to
        // the second value.
        ApiUrls.pushHelper.post(
            "/flowsdk/event",
            mapOf("event" to "faid", "data" to data),
            retryCount = 1
        )
    }

    // -------------------------------------------------------------------------
    // Companion object — utility functions and logging
    // -------------------------------------------------------------------------

    companion object {
        private val logger = ClassLogger(SdkInitHandler::class)

        private fun onInitCallback(code: Int, msg: String, data: Stardust_DataInit?) {
            logger.info {
                describeInitResult(code)
            }
            // Only a result code of 1 starts the automatic login; its outcome is just logged.
            if (code == 1) {
                Stardust_SDK.login { loginCode, _, _ ->
                    logger.debug {
                        describeLoginResult(loginCode)
                    }
                }
            }
        }

        private fun autoStartInit() {
            // Uses the app key already held in config, so no options are passed by the caller.
            Stardust_SDK.init(ApiUrls.config.appKey.value) { code, msg, data ->
                onInitCallback(code, msg, data)
            }
        }

        private fun getResultMessage(ret: Int): String {
            // Out-of-range codes map to Unknown; for example, ret -1 gives getOrNull null, so the
            // Unknown text is returned.
            val key = TextKey.values().getOrNull(ret) ?: TextKey.Unknown
            return AppConfigLoader.getLocalizedText(key)
        }

        private fun describeInitResult(ret: Int): String {
            return "autoStart init callback, ret=$ret"
        }

        private fun describeLoginResult(ret: Int): String {
            return "autoStart login callback, ret=$ret"
        }

        private fun onCreateLogMessage(): String {
            return "onCreate - ${isDebuggable()} - ${ApiUrls.describeState()}"
        }

        private fun onResumeLogMessage(): String = "onResume"

        private fun describeInitedState(inited: Boolean): String {
            return "callInit,inited=$inited"
        }

        private fun describeInitData(inited: Boolean, data: Stardust_DataInit): String {
            return "callInit,inited=$inited,data=$data"
        }

        /**
         * Debug builds show the EventCode name, or null for an out-of-range code; other builds
         * show just the number.
         */
        private fun describeEventCode(type: Int): String? = if (isDebuggable()) {
            EventCode.values().getOrNull(type)?.name
        } else {
            type.toString()
        }

        private val EMPTY_LISTENERS = emptyList<BasicHandler<*>>()
    }
}

/**
 * The init flow: the Firebase remote config fetch, after which the helper applies the values it
 * reads. whenDone runs its callbacks once the flow is over, at once when it already is.
 */
internal class InitFlowHelper(private val helper: SdkInitializer, private val logger: ClassLogger) : EventSource {
    override val handlers: List<AbstractHandler<*, *>>
        get() = emptyList()

    private lateinit var queue: EventBus
    private var done = false
    private val waiting = ArrayList<() -> Unit>()

    override fun bindQueue(queue: EventBus) {
        this.queue = queue
    }

    fun reset() = synchronized(this) { done = false }

    fun start() {
        val replyCode = queue.registerHandler<RemoteConfigResult?>(1) { _, result, _ -> finish(result) }
        helper.fetchRemoteConfig(replyCode, 0)
    }

    private fun finish(result: RemoteConfigResult?) {
        logger.debug { "initFlow done, remoteConfig=${result?.status}" }
        helper.applyRemoteConfig()
        val callbacks = synchronized(this) {
            done = true
            waiting.toList().also { waiting.clear() }
        }
        callbacks.forEach { it() }
    }

    fun whenDone(fn: () -> Unit) {
        val now = synchronized(this) { done.also { if (!it) waiting += fn } }
        if (now) fn()
    }
}

/**
 * Asks the server config for a popup's text ("<type>_popup_text"). Result status: 0 the config
 * request failed, 1 the text is there, 2 no text is set, 3 this popup was already followed through.
 * fn runs on the main thread, as the popup it shows must.
 */
object PopupConfigLoader {
    enum class Kind(val type: PopupRecords.ImageType) { REVIEW(PopupRecords.ImageType.REVIEW) }

    class Result(val status: Int, val text: String? = null)

    fun fetch(kind: Kind, fn: (Result) -> Unit) {
        RemoteConfig.fetchConfigs { ok -> ExecutorDispatcher.runOnMainThread {
            val text = RemoteConfig.getConfig("${kind.type.typeName}_popup_text")
            fn(
                when {
                    ok == 0 -> Result(0)
                    PopupRecords.isRecorded(kind.type) -> Result(3)
                    text.isEmpty() -> Result(2)
                    else -> Result(1, text)
                }
            )
        } }
    }
}
