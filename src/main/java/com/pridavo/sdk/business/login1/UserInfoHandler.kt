/*
 * Fetches user info from /sdk/user/info when ApiUrls does not yet report a login, and applies it
 * to ApiUrls.userInfo. fetchUserInfo first queries the SIM region and passes that flag to
 * requestUserInfo, which also starts a remote-config fetch for the server-opening dialog.
 * onUserInfoResponse checks the reply's data field against the request time and parses content
 * into Data. It then hands that to applyUserInfo on the main thread, which stores the token, shows
 * notices and login popups, and sends the result event.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.init.ImagePopupConfig
import com.pridavo.sdk.business.init.PopupRecords.ImageType
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.exitProcess
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.JsonObject

internal class UserInfoHandler {

    /**
     * Runs on the main thread after a reply; if the stored user's uid no longer matches the uid
     * the request was made for, the info is dropped and a null event is sent.
     */
    fun applyUserInfo(uid: String, info: Data, eventId: Int) {
        val userInfo = ApiUrls.userInfo
        if (userInfo.isDifferentUid(uid)) {
            SdkDiagnostics.reportException(SdkException("userInfoChanged"))
            sendEvent(eventId, null)
            return
        }
        // An empty token keeps the login token already stored.
        if (info.token.isNotEmpty()) {
            userInfo.setLoginToken(info.token)
        }
        if (!info.notice.isNullOrEmpty()) {
            AppConfigLoader.showDialogAsync(info.title, info.notice, info.is_force_notice)
        }
        // The popup loader is only registered here; loadLoginPopup runs later, when
        // ImagePopupConfig delivers a LOGIN event.
        if (RemoteConfig.getConfig("login_popup") == "1") {
            Stardust_SDK.pushEvent("popup", mapOf("type" to "login"))
            ImagePopupConfig.register(ImageType.LOGIN) {
                loadLoginPopup(it)
            }
        }
        // The success event carries only region and country; the token and notice were consumed
        // above.
        sendEvent(eventId, ExtraInfo(info.api_region, info.country), true)
    }


    fun fetchUserInfo(uid: String, params: Map<String, Any?>, retries: Int, eventId: Int) {
        if (ApiUrls.isLoggedIn()) {
            sendEvent(eventId, null)
            return
        }
        logger.debug { requestStartMessage(uid) }
        // The request waits for the SIM query so that its result can be sent as the body's flag
        // field.
        SimRegionDetector.queryIsChinaSim { serverFlag ->
            requestUserInfo(retries, params, eventId, this, uid, serverFlag)
        }
    }

    data class Data(
        val api_region: String,
        val country: String,
        val token: String,
        val notice: String?,
        val title: String?,
        val is_force_notice: Boolean
    )

    companion object {

        private val logger = ClassLogger(UserInfoHandler::class)

        /**
         * Here params are the params BusinessApi passes back with the reply, and their time entry
         * is compared against the data field.
         */
        private fun onUserInfoResponse(
            eventId: Int,
            handler: UserInfoHandler,
            uid: String,
            error: HttpError?,
            result: HttpResult?,
            params: Map<String, Any?>
        ) {
            if (error != null) {
                sendEvent(eventId, null)
                return
            }
            val body = result!!.jsonBody!!
            val content = body.getObject("content")
            if (content == null) {
                SdkDiagnostics.reportException(SdkException("requestUserInfo_fail", "content empty"))
                sendEvent(eventId, null)
                return
            }
            val dataStr = content.getStringOrNull("data")
            if (dataStr != null) {
                // A missing time entry becomes the text null through toString. Example: with time
                // 42, data split to [42, 1] or [42] passes, while [41, 1] or [42, 0] schedules an
                // exit.
                val now = params["time"].toString()
                val dataRaw = BusinessApi.splitData(dataStr)
                logger.debug { handleDataMessage(dataRaw) }
                // data is [time, status]; a stale time or a status other than "1" ends the process
                val time = if (dataRaw.isNotEmpty()) dataRaw[0] else null
                // A missing status counts as "1", while empty data leaves time null, which never
                // equals the string now, so that case always exits.
                val status = if (1 < dataRaw.size) dataRaw[1] else "1"
                if (time != now || status != "1") {
                    SdkDiagnostics.reportException(SdkException("userInfoHandleContent_fail", "data[status]!=1"))
                    logger.warn { exitMessage() }
                    // The exit happens after 3 seconds, and no event is sent on this path.
                    ExecutorDispatcher
                        .schedule(3.0.seconds, ::exitProcess)
                    return
                }
            }
            val userInfoData = content
            logger.debug { handleContentMessage(userInfoData) }
            val apiRegion = userInfoData.getStringOrNull("api_region").orEmpty()
            val country = userInfoData.getStringOrNull("country").orEmpty()
            val token = userInfoData.getStringOrNull("token").orEmpty()
            val notice = userInfoData.getStringOrNull("notice")
            // A missing title becomes empty while notice stays null, so applyUserInfo's notice
            // check alone decides whether a dialog appears.
            val title = userInfoData.getStringOrNull("notice_title").orEmpty()
            // Only a value of exactly 1 forces the notice; a missing field reads as 0.
            val isForceNotice = userInfoData.getLong("is_force_notice", 0) == 1L

            val data = Data(
                api_region = apiRegion, country = country,
                token = token, notice = notice,
                title = title, is_force_notice = isForceNotice
            )

            ExecutorDispatcher.runOnMainThread {
                invokeApplyUserInfo(handler, uid, data, eventId)
            }
        }

        private fun loadLoginPopup(event: ImagePopupConfig.Event) {
            SdkHelper.loadImage(event.data, event.extra, ImageType.LOGIN)
        }

        /**
         * "flag" is set before putAll, so a "flag" key in params replaces the sim value.
         */
        private fun requestUserInfo(retries: Int, params: Map<String, Any?>, eventId: Int, handler: UserInfoHandler, uid: String, sim: Int) {
            logger.debug { simFlagMessage(sim) }
            // retries goes into the HttpRequest, while the send itself uses 7 retries; the body is
            // sent as JSON.
            val request = HttpRequest(method = "POST", url = ApiUrls.buildUrl("/sdk/user/info"), retries = retries)
            val bodyParams = mutableMapOf<String, Any?>()
            bodyParams["flag"] = sim
            bodyParams.putAll(params)
            BusinessApi.request(
                request,
                params = bodyParams,
                retries = 7,
                jsonBody = true,
            ) { error: HttpError?, result: HttpResult?, responseParams: Map<String, Any?> ->
                onUserInfoResponse(eventId, handler, uid, error, result, responseParams)
            }
            // This runs right after the send, not after the response, so the server-opening dialog
            // does not wait for user info; the sim flag decides it when the config request ends.
            RemoteConfig.fetchConfigs { showServerOpening(sim) }
        }

        private fun showServerOpening(sim: Int) {
            // A sim flag of 0 (no mainland China SIM) or an empty "server_opening" config shows
            // nothing.
            if (sim == 0) return
            val openingInfo = RemoteConfig.getConfig("server_opening")
            if (openingInfo.length > 0) {
                SdkHelper.handleJsonAsync(openingInfo)
            }
        }

        /**
         * Keeps applyUserInfo on the handler instance that started the fetch.
         */
        private fun invokeApplyUserInfo(handler: UserInfoHandler, uid: String, info: Data, eventId: Int) {
            handler.applyUserInfo(uid, info, eventId)
        }

        private fun requestStartMessage(uid: String): String {
            return "request start,uid=$uid"
        }

        private fun simFlagMessage(sim: Int): String {
            return "getSimFlag=$sim"
        }

        private fun handleContentMessage(userInfo: JsonObject): String {
            // the session token stays out of the log
            return "handle,content=${JsonObject(userInfo - "token")}"
        }

        private fun handleDataMessage(dataRaw: List<String>): String {
            return "handle,content[data]=$dataRaw"
        }

        private fun exitMessage(): String {
            return "exit"
        }
    }
}
