/*
 * Public entry points a game calls into the SDK. Most methods log their name and hand their
 * arguments, tagged with an EventCode ordinal, to postEvent, sendEvent or requestEvent, and the
 * event's handler answers through the supplied ResultCallback. The first use of Stardust_SDK
 * schedules mainSDKInit on the main thread, and Stardust_SDKAndroid touches the object from
 * onCreate before it forwards lifecycle, activity-result and permission-result events. A few
 * methods do the work themselves. Local strings go through a lazily built KeyValueStore, getTime1
 * and getTranslationString make HTTP calls and report code 1 for success or 0 for failure, and
 * getUser and pushRoleData read or write ApiUrls.userInfo. Many overloads only fill in defaults
 * and delegate, and the deprecated ones keep parameters such as unionId that are no longer passed
 * on.
 */
package com.pridavo.sdk

import android.app.Activity
import android.content.Intent
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.OnRequestPermissionResultData
import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.business.ad.AdCallback
import com.pridavo.sdk.business.ad.AdPlacement
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.localized
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.DeviceIds
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.requestEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

import kotlin.time.Duration.Companion.seconds

object Stardust_SDK {

    /**
     * Built on first use by localGetString or localSetString, so the store named "app" is opened
     * only once a game reads or writes a local string.
     */
    private val gameKVHelper by lazy {
        KeyValueStore("app")
    }

    /**
     * Object initialization runs once, on first access to any member, so whichever call comes
     * first hands mainSDKInit to the main-thread dispatcher.
     */
    init {
        ExecutorDispatcher.runOnMainThread(::mainSDKInit)
    }

    @JvmStatic
    fun abtestConfig(ts: Int, once: Boolean, fn: ResultCallback<String, Map<String, String>>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "abtestConfig" }
        // The payload is the pair (once, ts), with the flag first, so the short overload sends
        // (true, 10).
        postEvent(EventCode.AbtestConfig.ordinal, once to ts, fn)
    }

    @JvmStatic
    fun abtestConfig(fn: ResultCallback<String, Map<String, String>>) {
        // Defaults are ts = 10 and once = true.
        abtestConfig(10, true, fn)
    }

    @JvmStatic
    fun abtestConfigStop() {
        sendEvent(EventCode.AbtestConfigStop.ordinal)
    }

    @JvmStatic
    fun activeSetCallback(fn: (String?, String?) -> Unit) {
        // Kept in a shared holder rather than sent as an event, and each call overwrites the
        // callback stored before.
        ApiUrls.activeCallback.value = fn
    }

    @JvmStatic
    fun appOpenAdLoad() {
        // Calls the nullable-callback overload with null, so the preload runs with nobody
        // notified.
        appOpenAdLoad(null)
    }

    @JvmStatic
    fun appOpenAdLoad(fn: ResultCallback<String, String>? = null) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "appOpenAdLoad" }
        // The preload payload is false, and the wrapper forwards code, message and data only when
        // fn is non-null.
        postEvent(EventCode.AdAppOpenPreload.ordinal, false) { code, msg, data: String? ->
            fn?.invoke(code, msg, data)
        }
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, fn: ResultCallback<String, String>) {
        // App-open shows pass true as AdCallback's third argument, the slot that fullVideoAdShow
        // fills from skipLoading.
        sendEvent(EventCode.AdAppOpenShow.ordinal, AdCallback(pname, fn, true))
    }

    @JvmStatic
    fun appOpenAdStart(fn: ResultCallback<String, String>) = appOpenAdStart("start", fn)

    @JvmStatic
    fun appOpenAdStop() {
        sendEvent(EventCode.AdAppOpenStop.ordinal)
    }

    @JvmStatic
    fun bannerAdHide() {
        sendEvent(EventCode.AdBannerHide.ordinal)
    }

    @JvmStatic
    fun bannerAdInit() {
        sendEvent(EventCode.AdBannerInit.ordinal)
    }

    @JvmStatic
    fun bannerAdShow(pname: String) {
        // The banner defaults to the bottom of the screen.
        bannerAdShow(pname, true)
    }

    @JvmStatic
    fun bannerAdShow(pname: String, atBottom: Boolean) {
        sendEvent(EventCode.AdBannerShow.ordinal, AdPlacement.ShowOptions(pname, atBottom))
    }

    @JvmStatic
    fun charge(options: Stardust_ChargeOptions) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "charge" }
        // Only code 0 produces a toast of msg; this wrapper shows nothing for any other code.
        postEvent(EventCode.Charge.ordinal, options) { code, msg, _: Any? ->
            if (code == 0) SdkHelper.toastAsync(msg)
        }
    }

    @JvmStatic
    fun charge(productId: String) {
        // Only productId is set; the other Stardust_ChargeOptions fields keep their defaults.
        charge(Stardust_ChargeOptions(productId = productId))
    }

    @JvmStatic
    fun chargeFinish(orderSn: String) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "chargeFinish" }
        sendEvent(EventCode.ChargeFinished.ordinal, orderSn)
    }

    @JvmStatic
    fun chargeProducts(
        list: List<String>,
        fn: ResultCallback<String, List<Stardust_DataChargeProduct>>
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "chargeProducts $list -> $list" }
        // The product-id list goes through as given, and an empty list is not checked here.
        postEvent(EventCode.ChargeProducts.ordinal, list, fn)
    }

    @JvmStatic
    fun chargeRecovery() {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "chargeRecovery" }
        // Code 1 shows the localized ChargeNotItemRestored text in place of msg, and every other
        // code toasts the msg the handler returned.
        requestEvent(EventCode.ChargeRecovery.ordinal) { code, msg, _: Any? ->
            if (code != 1) {
                SdkHelper.toastAsync(msg)
            } else {
                SdkHelper.toastAsync(TextKey.ChargeNotItemRestored.localized())
            }
        }
    }

    @JvmStatic
    fun chargeSetCallback(fn: ResultCallback<String, Stardust_DataCharge>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "chargeSetCallback" }
        // The callback travels as the event payload and is not stored in this object.
        sendEvent(EventCode.ChargeSetCallback.ordinal, fn)
    }

    @JvmStatic
    fun customLogin(type: String, fn: ResultCallback<String, Stardust_DataLogin>) {
        // chargeFn is null, so no charge callback is registered.
        customLogin(type, fn, null)
    }

    @Deprecated(message = "use customLogin(type, fn)")
    @JvmStatic
    fun customLogin(
        type: String,
        fn: ResultCallback<String, Stardust_DataLogin>,
        chargeFn: ResultCallback<String, Stardust_DataCharge>?
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "customLogin" }
        // login, customLoginToken and this method send the same Login code and differ only in
        // payload: null, "token" or the caller's type.
        postEvent(EventCode.Login.ordinal, type, fn)
        // chargeFn is registered only when given, and only after the login event has been posted.
        if (chargeFn != null) chargeSetCallback(chargeFn)
    }

    @JvmStatic
    fun customLoginToken(fn: ResultCallback<String, Stardust_DataLogin>) {
        customLoginToken(fn, null)
    }

    @Deprecated(message = "use customLoginToken(fn)")
    @JvmStatic
    fun customLoginToken(
        fn: ResultCallback<String, Stardust_DataLogin>,
        chargeFn: ResultCallback<String, Stardust_DataCharge>?
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "customLoginToken" }
        // The type is fixed to "token" on the Login event.
        postEvent(EventCode.Login.ordinal, "token", fn)
        if (chargeFn != null) chargeSetCallback(chargeFn)
    }

    @JvmStatic
    fun fullVideoAdPreload() {
        // The empty unionId is ignored by the deprecated overload it reaches.
        fullVideoAdPreload("")
    }

    @JvmStatic
    @Deprecated("unionId not support")
    fun fullVideoAdPreload(unionId: String) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "fullVideoAdPreload" }
        // unionId is dropped. Null can only match the nullable ResultCallback parameter, so this
        // call reaches the callback overload and preloads with no callback.
        fullVideoAdPreload(null)
    }

    @JvmStatic
    fun fullVideoAdPreload(fn: ResultCallback<String, String>? = null) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "fullVideoAdPreload" }
        postEvent(EventCode.AdInterPreload.ordinal, false) { code, msg, data: String? ->
            fn?.invoke(code, msg, data)
        }
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, fn: ResultCallback<String, String>) {
        // skipLoading defaults to false.
        fullVideoAdShow(unionId, pname, false, fn)
    }

    @JvmStatic
    @Deprecated("unionId not support")
    fun fullVideoAdShow(
        unionId: String,
        pname: String,
        skipLoading: Boolean,
        fn: ResultCallback<String, String>
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "fullVideoAdShow" }
        // unionId is unused, and only pname, fn and skipLoading reach the AdCallback.
        sendEvent(EventCode.AdInterShow.ordinal, AdCallback(pname, fn, skipLoading))
    }

    /**
     * Supplies an empty unionId and skipLoading = false through the deprecated overloads.
     */
    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: ResultCallback<String, String>) =
        fullVideoAdShow("", pname, fn)

    @JvmStatic
    fun getCustomerServiceDot(fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "getCustomerServiceDot" }
        // Each answer re-arms the poll: after fn runs, the same request repeats 600 seconds later
        // with no end, and every outside call starts a chain of its own.
        requestEvent(EventCode.CustomerServiceDot.ordinal) { code, msg, data: Any? ->
            fn(code, msg, data)
            // poll again after 10 minutes
            ExecutorDispatcher.postMainDelayed(600.0.seconds) {
                getCustomerServiceDot(fn)
            }
        }
    }

    @JvmStatic
    fun localGetString(k: String): String? {
        // Reads from the same store that localSetString writes to.
        return gameKVHelper.decodeString(k)
    }

    @JvmStatic
    fun localSetString(k: String, v: String) {
        gameKVHelper.encodeString(k, v, true)
    }

    @JvmStatic
    fun login(fn: ResultCallback<String, Stardust_DataLogin>) {
        login(fn, null)
    }

    @JvmStatic
    @Deprecated(message = "use login(fn)")
    fun login(fn: ResultCallback<String, Stardust_DataLogin>, chargeFn: ResultCallback<String, Stardust_DataCharge>?) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "login" }
        // The payload is null, unlike customLogin's type and customLoginToken's "token".
        postEvent(EventCode.Login.ordinal, null, fn)
        if (chargeFn != null) chargeSetCallback(chargeFn)
    }

    @JvmStatic
    fun logout(fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "logout" }
        // A plain logout, with deleteAccount = false.
        logout(false, fn)
    }

    @JvmStatic
    fun logout(deleteAccount: Boolean, fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "logout, deleteAccount=$deleteAccount" }
        // The flag is the whole payload, so an account deletion uses the same Logout code as a
        // plain logout.
        postEvent(EventCode.Logout.ordinal, deleteAccount, fn)
    }

    @JvmStatic
    fun manageSubscriptions(productId: String? = null) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "manageSubscriptions" }
        // A null productId is sent as it is.
        sendEvent(EventCode.ManageSubscriptions.ordinal, productId)
    }

    /**
     * 推送自定义事件
     * Events starting with "af_" are also forwarded as customer events.
     */
    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "pushEvent-$event" }
        // Every event is reported through pushHelper first, whatever its name.
        ApiUrls.pushHelper.report(event, data)

        if (event.startsWith("af_")) {
            // Also forwarded as the pair (event, data). For example, "af_purchase" goes both ways,
            // while "purchase" goes only to pushHelper.
            sendEvent(EventCode.CustomerEvent.ordinal, event to data)
        }

    }

    /**
     * 推送角色数据
     * @param roleId 角色ID
     * @param roleName 角色名称
     * @param serverId 服务器ID
     * @param roleLevel 角色等级
     */
    @JvmStatic
    fun pushRoleData(roleId: String, roleName: String, serverId: String, roleLevel: String) {
        // Posted under the event name "role" with short keys, whether or not a user is logged in.
        ApiUrls.pushHelper.post(
            "/flowsdk/event", mapOf(
                "event" to "role",
                "data" to mapOf(
                    "rid" to roleId,
                    "rnm" to roleName,
                    "sid" to serverId,
                    "rlv" to roleLevel
                )
            )
        )

        // update user
        ApiUrls.userInfo.apply {
            // Without a logged-in user the role fields keep their old values, but the push above
            // and the event below still happen.
            if (!isLoggedIn()) return@apply
            this.roleName.value = roleName
            this.roleId.value = roleId
            this.roleServerId.value = serverId
            this.roleLevel.value = roleLevel
        }

        // Sent after the fields are set, and sent even when the login check skipped them.
        sendEvent(EventCode.PushRoleData.ordinal)
    }

    /**
     * 请求系统应用内评论框
     * @param fn 回调
     */
    @JvmStatic
    @Deprecated(
        message = "fn not support",
        replaceWith = ReplaceWith(
            "requestReview()",
            "com.pridavo.sdk.Stardust_SDK.requestReview"
        )
    )
    fun requestReview(fn: ResultCallback<String, Any?>) {
        // The review request's own outcome is never passed back.
        requestReview()

        // fn always gets code 1 with the localized Success text on the main thread, whatever the
        // review flow does.
        ExecutorDispatcher.runOnMainThread {
            fn(1, TextKey.Success.localized(), null)
        }
    }

    /**
     * 请求系统应用内评论框
     */
    @JvmStatic
    fun requestReview() {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "requestReview" }
        // The handler's code, message and data are ignored, and only a warning is logged.
        requestEvent(EventCode.RequestView.ordinal) { _, _, _: Any? ->
            GlobalLogger.logWarn(tag = Stardust_SDK::class.simpleName) { "requestReview callback" }
        }
    }

    @JvmStatic
    fun requestStoreGuide(fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "requestStoreGuide" }
        // The handler's result goes to fn unchanged.
        requestEvent(EventCode.StoreGuide.ordinal) { code, msg, data: Any? ->
            fn(code, msg, data)
        }
    }

    @JvmStatic
    fun rewardAdPreload() {
        // Uses an empty unionId and no callback.
        rewardAdPreload("", null)
    }

    @JvmStatic
    @Deprecated("unionId not support")
    fun rewardAdPreload(unionId: String) {
        // unionId is passed along, but the next overload does not use it.
        rewardAdPreload(unionId, null)
    }

    @JvmStatic
    @Deprecated("unionId not support")
    fun rewardAdPreload(unionId: String, fn: ResultCallback<String, String>? = null) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "rewardAdPreload" }
        // Works like the other preloads: the payload is false, and fn is notified only when it is
        // non-null.
        postEvent(EventCode.AdRewardPreload.ordinal, false) { code, msg, data: String? ->
            fn?.invoke(code, msg, data)
        }
    }

    /**
     * Supplies an empty unionId.
     */
    @JvmStatic
    fun rewardAdPreload(fn: ResultCallback<String, String>) = rewardAdPreload("", fn)

    @JvmStatic
    @Deprecated("unionId not support")
    fun rewardAdShow(unionId: String, pname: String, fn: ResultCallback<String, String>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "rewardAdShow" }
        // unionId is unused. AdCallback is built from two arguments here, so its third slot is
        // left to AdCallback's own default, unlike the app-open and full-video shows.
        sendEvent(EventCode.AdRewardShow.ordinal, AdCallback(pname, fn))
    }

    /**
     * Supplies an empty unionId.
     */
    @JvmStatic
    fun rewardAdShow(pname: String, fn: ResultCallback<String, String>) =
        rewardAdShow("", pname, fn)

    @JvmStatic
    fun showAccountCenter() {
        GlobalLogger.logWarn(tag = Stardust_SDK::class.simpleName) { "showAccountCenter" }
        sendEvent(EventCode.ShowAccountCenter.ordinal)
    }

    @JvmStatic
    fun showCustomerService() {
        GlobalLogger.logWarn(tag = Stardust_SDK::class.simpleName) { "showCustomerService" }
        sendEvent(EventCode.CustomerService.ordinal)
    }

    @JvmStatic
    fun socialShare(
        options: Stardust_SocialShareOptions,
        fn: ResultCallback<String, Any?>
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "socialShare" }
        // The options go through unchecked.
        postEvent(EventCode.SocialShare.ordinal, options, fn)
    }

    @JvmStatic
    fun switchAccount(type: String, fn: ResultCallback<String, Stardust_DataLogin>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "switchAccount" }
        // Uses its own event code with the type as payload, apart from Login.
        postEvent(EventCode.SwitchAccount.ordinal, type, fn)
    }

    @JvmStatic
    fun transferLoad(fn: ResultCallback<String, String>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "transferLoad" }
        // The handler reports straight to fn, with no wrapper.
        requestEvent(EventCode.TransferLoad.ordinal, fn)
    }

    @JvmStatic
    fun transferSave(d: String, fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "transferSave" }
        // d is the whole payload.
        postEvent(EventCode.TransferSave.ordinal, d, fn)
    }

    @JvmStatic
    fun link(type: String, fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "link" }
        // link and unlink differ only in their event code.
        postEvent(EventCode.Link.ordinal, type, fn)
    }

    @JvmStatic
    fun unlink(type: String, fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "unlink" }
        postEvent(EventCode.Unlink.ordinal, type, fn)
    }

    @Suppress("unused")
    internal fun initialize() {
        // Called from onCreate, and its body only logs.
        GlobalLogger.logWarn { "${Stardust_SDK::class.simpleName}::initialize" }
    }

    @JvmStatic
    fun getTime1(fn: ResultCallback<String, Long?>) {
        // Skips the events and calls HttpClient directly, following redirects and letting
        // httpRetryCheckErrorStatus decide on retries.
        HttpClient.send(HttpRequest(
            "GET", ApiUrls.buildUrl("/proxygo/sdk/api/getTime1")
        ).apply { followRedirects.value = true }, { error, response ->
            if (error != null) {
                // Any transport error ends in code 0 with the localized Fail text and null data.
                fn(0, SdkDiagnostics.describeFallback(TextKey.Fail.ordinal), null)
                return@send
            }

            // 获取时间戳
            val timeStamp = response!!.payload.toString().trim().toLongOrNull()
            // After trimming, the body must be a positive whole number: " 42\n" gives 42 with code
            // 1, while "abc", "" and "0" give code 0 with null. The !! relies on a response being
            // present whenever error is null.
            if (timeStamp == null || timeStamp <= 0L) {
                fn(0, SdkDiagnostics.describeFallback(TextKey.Fail.ordinal), null)
                return@send
            }

            // On success the parsed number is the data.
            fn(1, SdkDiagnostics.describeFallback(TextKey.Success.ordinal), timeStamp)
        }, retryCheck = ::httpRetryCheckErrorStatus)
    }

    @JvmStatic
    fun getTransferInfo(
        options: Stardust_TransferInfoOptions,
        fn: ResultCallback<String, Stardust_DataTransferInfo>
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "getTransferInfo" }
        postEvent(EventCode.TransferGet.ordinal, options, fn)
    }

    @JvmStatic
    fun getUser(): Stardust_DataGetUser {
        // Each field falls back to "" when unset, so the result holds no null. The second field
        // comes from getServerId(), and the fourth comes from roleServerId, which pushRoleData
        // sets.
        val u = ApiUrls.userInfo
        return Stardust_DataGetUser(
            u.roleName.value.orEmpty(),
            u.getServerId().orEmpty(),
            u.roleLevel.value.orEmpty(),
            u.roleServerId.value.orEmpty(),
            u.vip.value.orEmpty()
        )
    }

    @JvmStatic
    fun getLinkedList(): List<String> {
        // Returns an empty list when no user is signed in or the user has no tags.
        return LoginModule.instance.getCurrentUser()?.tags ?: emptyList()
    }

    @JvmStatic
    fun getPlatform(): String {
        return DeviceIds.platform
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        // A missing URL comes back as "" rather than null.
        return SdkHelper.getPrivacyUrl().orEmpty()
    }

    @JvmStatic
    fun getUserURL(): String {
        // Returns the terms URL, with "" when it is missing.
        return SdkHelper.getTermsUrl().orEmpty()
    }

    @JvmStatic
    fun getTranslationString(
        txt: String,
        to: String,
        from: String,
        fn: ResultCallback<String, String>
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "getTranslationString txt=$txt, to=$to, from=$from, devicesLanguage=${SdkHelper.language}" }

        // Empty text fails at once, with no request: an exception is reported and fn gets code 0
        // and "".
        if (txt.isEmpty()) {
            SdkDiagnostics.reportException(Exception("getTranslationString txt is empty"))
            fn(0, SdkDiagnostics.describeFallback(TextKey.Fail.ordinal), "")
            return
        }

        // An empty target falls back to the device language, or "en" when that is null, and an
        // empty source is sent as "".
        val toLang = if (to.isEmpty()) "${SdkHelper.language ?: "en"}" else to
        val fromLang = if (from.isEmpty()) "" else from

        // The body carries text, to and from. Every failure path below gives fn code 0 with "" as
        // data.
        BusinessApi.request(
            HttpRequest("POST", ApiUrls.buildUrl("/sdk/api1/translate")),
            mapOf("text" to txt, "to" to toLang, "from" to fromLang),
            3
        ) { error, response, _ ->
            if (error != null) {
                fn(0, SdkDiagnostics.describeFallback(TextKey.Fail.ordinal), "")
                return@request
            }

            // The translation is read from the "content" object of the JSON body.
            val contents = response?.jsonBody?.getObject("content")
            // With no "content" object, fn gets the body's "msg". A missing or empty msg is
            // replaced by the generic failure text.
            if (contents == null) {
                SdkDiagnostics.reportException(Exception("getTranslationString content is null"))
                val msg = response?.jsonBody?.getStringOrNull("msg")
                fn(0, msg.orEmpty().ifEmpty { SdkDiagnostics.describeFallback(TextKey.Fail.ordinal) }, "")
                return@request
            }

            // The text is trimmed before the check, so "  " counts as empty, and "  Hola " reaches
            // fn as "Hola" with code 1.
            val text = contents.getStringOrNull("text")?.trim()
            if (text.isNullOrEmpty()) {
                SdkDiagnostics.reportException(Exception("getTranslationString text is null or empty"))
                fn(0, SdkDiagnostics.describeFallback(TextKey.Fail.ordinal), "")
                return@request
            }

            fn(1, SdkDiagnostics.describeFallback(TextKey.Success.ordinal), text)
        }
    }

    @JvmStatic
    fun init(options: Stardust_InitOptions, fn: ResultCallback<String, Stardust_DataInit>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "init" }
        // The options go through as the payload, and the result arrives in fn.
        postEvent(EventCode.Init.ordinal, options, fn)
    }

    @JvmStatic
    fun init(appv: String, fn: ResultCallback<String, Stardust_DataInit>) {
        // Wraps appv alone, leaving the other init options at their defaults.
        init(Stardust_InitOptions(appv), fn)
    }

    @JvmStatic
    fun lbGlobalQuery(fn: ResultCallback<String, List<Stardust_DataLbQuery>>) {
        // Queries with up = false.
        lbGlobalQuery(false, fn)
    }

    @JvmStatic
    fun lbGlobalQuery(
        up: Boolean,
        fn: ResultCallback<String, List<Stardust_DataLbQuery>>
    ) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "lbGlobalQuery - $up" }
        // The payload pairs the global type with up, while lbQueryInit sends its options on an
        // event of their own.
        postEvent(EventCode.LeaderboardQuery.ordinal, Stardust_LbQueryInitOptions.Type.global to up, fn)
    }

    @JvmStatic
    fun lbQueryInit(options: Stardust_LbQueryInitOptions) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "lbQueryInit" }
        // Sends the options with no callback.
        sendEvent(EventCode.LeaderboardQueryInit.ordinal, options)
    }

    @JvmStatic
    fun lbScore(score: Int) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "lbScore" }
        // The score is sent bare, with no callback or result.
        sendEvent(EventCode.LeaderboardScore.ordinal, score)
    }

    @JvmStatic
    fun lbUserUpdate(options: Stardust_LbUserUpdateOptions, fn: ResultCallback<String, Any?>) {
        GlobalLogger.logDebug(tag = Stardust_SDK::class.simpleName) { "lbUserUpdate" }
        // The options go through unchecked, and the result arrives in fn.
        postEvent(EventCode.LeaderboardUserUpdate.ordinal, options, fn)
    }
}

/**
 * The game activity's lifecycle handed to the SDK's event bus.
 */
object Stardust_SDKAndroid {
    /**
     * Touching Stardust_SDK starts the bus (mainSDKInit) if nothing did yet; OnCreate carries the
     * activity to the init handler.
     */
    @JvmStatic
    fun onCreate(activity: Activity) {
        Stardust_SDK.initialize()
        sendEvent(EventCode.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        // Every resume sends the activity again, as onCreate does.
        sendEvent(EventCode.OnResume.ordinal, activity, true)
    }

    // Nothing in the SDK listens to pause, stop or destroy: the heartbeat follows the activities
    // through its own lifecycle callbacks.
    @JvmStatic
    fun onPause(activity: Activity) {
    }

    @JvmStatic
    fun onStop() {
    }

    @JvmStatic
    fun onDestroy() {
    }

    /**
     * Every result goes to the activity-result receivers; a request code bound to a function
     * handler (SdkHelper.putActivityResultHandler) also reaches that handler.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = OnActivityResultData(requestCode, resultCode, data)
        // The generic receivers get the result first and the request-code handler second, both
        // with the same OnActivityResultData instance.
        sendEvent(ResultCodes.activityResult, result, true)
        SdkHelper.activityResultHandlers[requestCode]?.let { sendEvent(it, result, true) }
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // With no handler bound to requestCode, the permission result is dropped.
        SdkHelper.permissionResultHandlers[requestCode]?.let {
            sendEvent(it, OnRequestPermissionResultData(requestCode, permissions, grantResults), true)
        }
    }
}
