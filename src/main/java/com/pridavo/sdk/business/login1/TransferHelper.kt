/*
 * Wraps the four transfer endpoints and a UI-driven login flow around BusinessApi.request.
 * requestTransferGet reports through the event bus, requestTransferToken hands a pair or null to
 * its callback on the main thread, and the check and login calls report (error, result) straight
 * from the response handler. openLoginUi chains the pieces: the bridge supplies CheckData, the
 * role is confirmed on the main thread, requestTransferLogin trades the check token for a custom
 * token, and finish gets either a map holding that token or an error. dmmId is shared mutable
 * state sent with the get, check and login requests.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_DataTransferInfo
import com.pridavo.sdk.Stardust_TransferInfoOptions
import com.pridavo.sdk.business.AccountBridge
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.httpClient
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

/**
 * v1 transfer_* 入口组装点(get / token / login / check)。
 */
object TransferHelper {

    /** transfer_check 返回的数据。 */
    data class CheckData(
        val token: String,
        val roleId: String?,
        val roleName: String?,
    )

    /** DMM 平台 ID。@Volatile 跨线程。 */
    @Volatile
    var dmmId: String? = null

    // ── 入口组装 ────────────────────────────────────────────

    /** 请求转移信息,结果通过事件回传。 */
    fun requestTransferGet(op: Stardust_TransferInfoOptions) {
        val client = httpClient
        val req = HttpRequest("POST", "", 1)
        // Boolean force is sent as 1 or 0, and dmmId is read when the request is built, so a value
        // set afterwards only affects later requests.
        BusinessApi.request(
            path = "/sdk/user3/transfer_get",
            client = client,
            req = req,
            params = mapOf<String, Any?>(
                "token" to ApiUrls.userInfo.getAccountKey(),
                "role_name" to op.roleName,
                "role_id" to op.roleId,
                "force" to if (op.force) 1 else 0,
                "dmm_id" to dmmId
            ),
            retry = 7,
            handler = { err, rsp, _ ->
                if (err != null) {
                    // Every failure path posts the same TransferGet event with status 0 and
                    // TextKey.Fail, so listeners cannot tell a network error from a malformed
                    // body; only the two body checks below also report to SdkDiagnostics.
                    postEvent(
                        EventCode.TransferGet.ordinal,
                        0,
                        TextKey.Fail.ordinal
                    )
                    return@request
                }
                val jb = rsp!!.jsonBody!!
                val content = jb.getObject("content")
                if (content == null) {
                    SdkDiagnostics.reportException(
                        Exception("transfer_get content null")
                    )
                    postEvent(
                        EventCode.TransferGet.ordinal,
                        0,
                        TextKey.Fail.ordinal
                    )
                    return@request
                }
                val data = content.getStringOrNull("data")
                if (data.isNullOrEmpty()) {
                    // An absent or empty data string is treated like a missing content object; a
                    // non-empty one is split with BusinessApi.splitData, and elements 0 and 1
                    // become the Stardust_DataTransferInfo carried by the status-1 Success event.
                    SdkDiagnostics.reportException(
                        Exception("transfer_get content invalid")
                    )
                    postEvent(
                        EventCode.TransferGet.ordinal,
                        0,
                        TextKey.Fail.ordinal
                    )
                    return@request
                }
                val kp = BusinessApi.splitData(data)
                postEvent(
                    EventCode.TransferGet.ordinal,
                    1,
                    TextKey.Success.ordinal,
                    Stardust_DataTransferInfo(kp[0], kp[1])
                )
            }
        )
    }

    /** 请求转移 token,结果经执行器回传。 */
    fun requestTransferToken(fn: (Pair<String, String>?) -> Unit) {
        // The callback always runs on the main thread through ExecutorDispatcher, and every
        // failure path delivers null, so callers see only a pair or null with no failure reason.
        val client = httpClient
        val req = HttpRequest("POST", "", 1)
        BusinessApi.request(
            path = "/sdk/user3/transfer_token",
            client = client,
            req = req,
            params = mapOf(),
            retry = 3,
            handler = { err, rsp, _ ->
                if (err != null) {
                    // notifyDone, notifyCancel and notifyFailure each just call fn(null); the
                    // separate names only mark which branch was taken.
                    ExecutorDispatcher.runOnMainThread(action = { notifyDone(fn) })
                    return@request
                }
                val data = rsp!!.jsonBody!!.getObject("content")
                if (data == null) {
                    // Missing content and an empty data string are reported to SdkDiagnostics
                    // before the null is delivered, while a network error is not; a valid string
                    // is split by BusinessApi.splitData into the pair's two values.
                    SdkDiagnostics.reportException(
                        Exception("transfer_token content null")
                    )
                    ExecutorDispatcher.runOnMainThread(action = { notifyCancel(fn) })
                    return@request
                }
                val tokenValue = data.getStringOrNull("data")
                if (tokenValue.isNullOrEmpty()) {
                    SdkDiagnostics.reportException(
                        Exception("transfer_token content invalid")
                    )
                    ExecutorDispatcher.runOnMainThread(action = { notifyFailure(fn) })
                    return@request
                }
                val kp = BusinessApi.splitData(tokenValue)
                ExecutorDispatcher.runOnMainThread(
                    action = { emitTokenPair(fn, kp[0], kp[1]) }
                )
            }
        )
    }

    /** 转移验证 → 返回 checkData。 */
    fun requestTransferCheck(id: String, pwd: String, fn: (Throwable?, CheckData?) -> Unit) {
        // Unlike the get and token calls, the callback runs directly in the response handler with
        // no thread hop, and every failure, including the !! dereferences of rsp and its body, is
        // turned into fn(e, null) by the surrounding try/catch.
        val client = httpClient
        val req = HttpRequest("POST", "", 1)
        BusinessApi.request(
            path = "/sdk/user3/transfer_check",
            client = client,
            req = req,
            params = mapOf<String, Any?>("transfer_id" to id, "transfer_pwd" to pwd, "dmm_id" to dmmId),
            retry = 3,
            handler = { err, rsp, _ ->
                val check = try {
                    if (err != null) {
                        // The transport error is rewrapped as a plain Exception carrying only its
                        // message, so the original type and cause do not reach fn.
                        throw Exception(err.msg)
                    }
                    val jb = rsp!!.jsonBody!!
                    val retCode = jb.getLongOrNull("ret")
                    // The ret code is checked before content: 2 and 3 become exceptions whose
                    // message is the localized text for TextKey.LoginFailAccountNotExistOrPwdError
                    // and TextKey.LinkAlready, even if content is present; any other value, or no
                    // ret at all, falls through to the content checks.
                    if (retCode == 2L) {
                        throw Exception(
                            AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountNotExistOrPwdError)
                        )
                    }
                    if (retCode == 3L) {
                        throw Exception(
                            AppConfigLoader.getLocalizedText(TextKey.LinkAlready)
                        )
                    }
                    val data = rsp.jsonBody!!.getObject("content")
                    if (data == null) {
                        throw Exception("transfer_check content empty")
                    }
                    val tokenVal = data.getStringOrNull("token")
                    val roleName = data.getStringOrNull("role_name")
                    val roleId = data.getStringOrNull("role_id")
                    // Only the token is mandatory; role fields may be null, so content
                    // {"token":"t"} yields CheckData("t", null, null).
                    if (tokenVal.isNullOrEmpty()) {
                        throw Exception("transfer_check content invalid")
                    }
                    CheckData(token = tokenVal, roleId = roleId, roleName = roleName)
                } catch (e: Throwable) {
                    fn(e, null)
                    return@request
                }
                // Outside the try, so a throw from fn itself is not handed back to fn as a failure.
                fn(null, check)
            }
        )
    }

    /** 转移登录 → 自定义 token。 */
    fun requestTransferLogin(token: String, fn: (Throwable?, String?) -> Unit) {
        // Same handler pattern as requestTransferCheck, with ret 4 additionally mapped to the
        // localized TextKey.Unknown text; success needs a non-empty custom_token, which is the
        // string fn receives.
        val client = httpClient
        val req = HttpRequest("POST", "", 1)
        BusinessApi.request(
            path = "/sdk/user3/transfer_login",
            client = client,
            req = req,
            params = mapOf<String, Any?>("token" to token, "dmm_id" to dmmId),
            retry = 3,
            handler = { err, rsp, _ ->
                val result = try {
                    if (err != null) {
                        throw Exception(err.msg)
                    }
                    val jb = rsp!!.jsonBody!!
                    val retCode = jb.getLongOrNull("ret")
                    if (retCode == 2L) {
                        throw Exception(
                            AppConfigLoader.getLocalizedText(TextKey.LoginFailAccountNotExistOrPwdError)
                        )
                    }
                    if (retCode == 3L) {
                        throw Exception(
                            AppConfigLoader.getLocalizedText(TextKey.LinkAlready)
                        )
                    }
                    if (retCode == 4L) {
                        throw Exception(
                            AppConfigLoader.getLocalizedText(TextKey.Unknown)
                        )
                    }
                    val data = rsp.jsonBody!!.getObject("content")
                    if (data == null) {
                        throw Exception("transfer_login content empty")
                    }
                    val customToken = data.getStringOrNull("custom_token")
                    if (customToken.isNullOrEmpty()) {
                        throw Exception("transfer_login content invalid")
                    }
                    customToken
                } catch (e: Throwable) {
                    fn(e, null)
                    return@request
                }
                fn(null, result)
            }
        )
    }

    // ── 流程闭包 ────────────────────────────────────────────

    /** UI 返回转移数据后的回调。 */
    private fun onUiLoginResult(
        finish: (Map<String, String>?, Throwable?) -> Unit,
        bridge: AccountBridge,
        checkData: CheckData?
    ) {
        // A null CheckData from the bridge ends the flow with a LoginCancel error before any
        // network call.
        if (checkData == null) {
            finish(null, LocalizedException(TextKey.LoginCancel))
            return
        }
        // The role confirmation is posted to the main thread, whatever thread requestInfo
        // delivered CheckData on.
        ExecutorDispatcher.runOnMainThread(action = {
            authorizeTransfer(bridge, checkData, finish)
        })
    }

    /** 主线程:交由 UI 确认角色。 */
    private fun authorizeTransfer(
        bridge: AccountBridge,
        checkData: CheckData,
        finish: (Map<String, String>?, Throwable?) -> Unit
    ) {
        // Missing role fields reach the bridge as empty strings rather than null.
        bridge.verifyRole(
            checkData.roleId ?: "",
            checkData.roleName ?: ""
        ) { proceed -> onConfirmLogin(finish, checkData, proceed) }
    }

    /** 确认登录分支 */
    private fun onConfirmLogin(
        finish: (Map<String, String>?, Throwable?) -> Unit,
        checkData: CheckData,
        proceed: Boolean
    ) {
        // A declined confirmation ends with LoginCancel, the same error as a null CheckData, so
        // finish cannot tell the two apart.
        if (!proceed) {
            finish(null, LocalizedException(TextKey.LoginCancel))
            return
        }
        SdkHelper.isAdmobEnabled(AdContext.activity!!)
        // The token from the confirmed CheckData is exchanged for a custom token, and the outcome
        // reaches finish through onCustomTokenResult.
        requestTransferLogin(token = checkData.token) { err, customToken ->
            onCustomTokenResult(finish, err, customToken)
        }
    }

    /** 回传 transfer_token 得到的结果对。 */
    private fun emitTokenPair(
        fn: (Pair<String, String>?) -> Unit,
        kind: String,
        value: String
    ) {
        fn(Pair(kind, value))
    }

    /** 自定义 token 最终结果。 */
    private fun onCustomTokenResult(
        finish: (Map<String, String>?, Throwable?) -> Unit,
        err: Throwable?,
        customToken: String?
    ) {
        // The dialog is dismissed before either outcome is reported, so it closes on success and
        // failure alike.
        SdkHelper.dismissDialogAsync()
        if (err != null) {
            finish(null, err)
            return
        }
        // requestTransferLogin calls back with a null error only together with a non-empty custom
        // token, which the !! depends on; finish then gets a single-entry map keyed
        // "custom_token".
        finish(mapOf("custom_token" to customToken!!), null)
    }

    /** content 缺失时回传 null。 */
    private fun notifyCancel(fn: (Pair<String, String>?) -> Unit) {
        fn(null)
    }

    /** data 无效时回传 null。 */
    private fun notifyFailure(fn: (Pair<String, String>?) -> Unit) {
        fn(null)
    }

    /** 请求出错时回传 null。 */
    private fun notifyDone(fn: (Pair<String, String>?) -> Unit) {
        fn(null)
    }

    /** UI 登录场景入口。 */
    fun openLoginUi(bridge: AccountBridge?, finish: (Map<String, String>?, Throwable?) -> Unit) {
        // A null bridge and one whose supportsLoginUi() is false both end at once with a plain
        // Exception("ui not support") rather than a LocalizedException, so this branch carries no
        // translated text.
        if (bridge != null && bridge.supportsLoginUi()) {
            // Starts the chain requestInfo, onUiLoginResult, authorizeTransfer, onConfirmLogin,
            // requestTransferLogin, onCustomTokenResult, each step handing finish along.
            bridge.requestInfo { checkData -> onUiLoginResult(finish, bridge, checkData) }
            return
        }
        finish(null, Exception("ui not support"))
    }
}
