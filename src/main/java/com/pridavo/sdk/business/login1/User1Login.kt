/*
 * Keeps the User1 credential as a single "token,uid" string in key-value storage and talks to the
 * User1 login, token, link, unlink and delete endpoints. Login and token refresh report through
 * the event bus: onLoginResponse posts either a parsed User1Credential or null to the caller's event
 * id, and only a refresh writes the new credential back. Link and unlink take callbacks instead,
 * and every outcome of their responses is delivered on the main thread. The uid half of the stored
 * pair guards updates and clears, so a credential belonging to a different uid is left alone.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.httpClient
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.wrapAsSdkException

/**
 * User1 登录凭证管理。
 *
 * 凭证以 "token,uid" 格式持久化存储；并负责 User1 的登录、Token 刷新、第三方账号绑定与解绑请求。
 */
class User1Login {

    companion object {

        @JvmStatic
        fun getSavedCredentials(): Pair<String, String>? {
            // A missing key and a malformed value both come back as null, so callers cannot tell
            // them apart.
            val saved = KeyValueStore.getInstance().decodeString(StorageKeys.user1Credential) ?: return null
            // 用逗号分割 Token 和 uid，不足 2 项视为无效数据
            val parts = saved.split(',', limit = 2)
            if (parts.size != 2) return null
            return parts[0] to parts[1]
        }

        /**
         * 仅当存储中的 uid 与提供的 uid 匹配时才清除凭证。
         */
        @JvmStatic
        fun clearCredentials(uid: String) {
            val saved = getSavedCredentials()
            if (saved != null && saved.second == uid) {
                KeyValueStore.getInstance().removeKey(StorageKeys.user1Credential)
            }
        }

        @JvmStatic
        fun saveCredentials(token: String?, uid: String?) {
            // Interpolation writes a null argument as the text "null", so saveCredentials(null,
            // "42") stores "null,42", which getSavedCredentials later returns as ("null", "42")
            // rather than null.
            val combined = "$token,$uid"
            KeyValueStore.getInstance().encodeString(StorageKeys.user1Credential, combined)
            User1CredentialBackup.save(combined)
        }

        /**
         * 仅当已保存凭证属于该 uid 时才更新其 Token。
         */
        @JvmStatic
        fun updateToken(uid: String, token: String) {
            val saved = getSavedCredentials()
            // Going through saveCredentials means the updated token is also passed to
            // User1CredentialBackup.
            if (saved != null && saved.second == uid) {
                saveCredentials(token, uid)
            }
        }

        private fun onLinkResponse(
            fn: (Int, User1Credential?) -> Unit,
            error: HttpError?,
            response: HttpResult?,
        ) {
            // Unlike unlink, HTTP-layer errors are not reported here; they go straight to status
            // 0.
            if (error != null) {
                ExecutorDispatcher.runOnMainThread { fn(0, null) }
                return
            }
            try {
                // A null response or a null json() throws here and ends in the catch below, so it
                // is reported under requestUser1Link_fail and surfaces as status 0.
                val status = response!!.jsonBody!!.getLongOrNull("ret")
                // Only ret 1 and 2 are accepted; any other value is thrown so that it takes the
                // same report-then-0 path.
                if (status != 1L && status != 2L) {
                    throw Exception("ret invalid=$status")
                }
                if (status == 2L) {
                    ExecutorDispatcher.runOnMainThread { fn(2, null) }
                    return
                }
                val content = response.jsonBody!!.getObject("content") ?: throw Exception("content empty")
                // A missing custom_token becomes an empty string so that parse alone decides
                // validity. A null parse result is thrown with the whole content object in the
                // message.
                val credential = User1Credential.parse(content.getStringOrNull("custom_token") ?: "")
                    ?: throw Exception("content[custom_token] invalid,$content")
                ExecutorDispatcher.runOnMainThread { fn(1, credential) }
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e.wrapAsSdkException("requestUser1Link_fail"))
                ExecutorDispatcher.runOnMainThread { fn(0, null) }
            }
        }

        private fun onUnlinkResponse(
            fn: (Boolean, String?) -> Unit,
            error: HttpError?,
            response: HttpResult?,
        ) {
            if (error != null) {
                SdkDiagnostics.reportException(error.toException("requestUser1UnLink_fail"))
                ExecutorDispatcher.runOnMainThread { fn(false, null) }
                return
            }
            try {
                val code = response!!.jsonBody!!.getLongOrNull("ret")
                // Any ret other than 1 is reported together with the server's msg field before the
                // callback receives false.
                if (code != 1L) {
                    val msg = response.jsonBody!!.getStringOrNull("msg")
                    SdkDiagnostics.reportException(Exception("unlink fail,ret:$code,msg:$msg"))
                    ExecutorDispatcher.runOnMainThread { fn(false, null) }
                    return
                }
                val content = response.jsonBody!!.getObject("content") ?: throw Exception("content empty")
                // On success the links field is handed to the callback as the raw string from the
                // response.
                val links = content.getStringOrNull("links") ?: throw Exception("content[links] is empty")
                ExecutorDispatcher.runOnMainThread { fn(true, links) }
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e.wrapAsSdkException("requestUser1UnLink_fail"))
                ExecutorDispatcher.runOnMainThread { fn(false, null) }
            }
        }
    }

    /**
     * 使用已保存的凭证刷新 User1 Token，结果通过事件 [eventId] 回传。
     */
    fun fetchToken(retries: Int, eventId: Int) {
        // The host is taken from the stored account for the saved uid only when that account is
        // active; otherwise null goes to ApiUrls.build. With nothing saved, the request still goes
        // out with a null token.
        val credentials = getSavedCredentials()
        val host = credentials?.let { AccountStore.find(it.second) }?.takeIf { it.isActive() }?.host
        val url = ApiUrls.buildUrl(host, "/sdk/user1/token")
        val request = HttpRequest("POST", url, retries)
        // A refresh passes logoutOnExpired = false, so a ret of 2 does not log out here but falls
        // through to content parsing like any other code.
        BusinessApi.request(request, mapOf("token" to credentials?.first), 3) { error, response, _ ->
            onLoginResponse(error, response, true, eventId, false)
        }
    }

    /**
     * 处理登录 / Token 刷新的响应。
     *
     * ret=2 且 [logoutOnExpired] 时登出；ret=99 时提示服务端消息；
     * 否则解析 custom_token，刷新 Token 时同时保存凭证。
     */
    fun onLoginResponse(
        error: HttpError?,
        response: HttpResult?,
        isTokenRefresh: Boolean,
        eventId: Int,
        logoutOnExpired: Boolean,
    ) {
        // Each handled outcome posts once to eventId, with null standing for every kind of
        // failure.
        if (error != null) {
            sendEvent(eventId, null)
            return
        }
        val tag = if (isTokenRefresh) "requestUser1Token_fail" else "requestUser1Login_fail"
        val code = response!!.jsonBody!!.getLongOrNull("ret")
        // The waiting handler receives null before Stardust_SDK.logout starts, and the logout
        // result is ignored.
        if (code == 2L && logoutOnExpired) {
            sendEvent(eventId, null)
            Stardust_SDK.logout { _, _, _ -> }
            return
        }
        // Code 99 shows the server's msg only when it is non-empty, and the caller gets null
        // either way.
        if (code == 99L) {
            val msg = response.jsonBody!!.getStringOrNull("msg")
            if (!msg.isNullOrEmpty()) {
                SdkHelper.toastAsync(msg)
            }
            sendEvent(eventId, null)
            return
        }
        // Every other ret value ends up here; for example, ret 0 with no content object is
        // reported as "content empty" under the login or refresh tag.
        val content = response.jsonBody!!.getObject("content")
        if (content == null) {
            SdkDiagnostics.reportException(SdkException(tag, "content empty"))
            sendEvent(eventId, null)
            return
        }
        val credential = User1Credential.parse(content.getStringOrNull("custom_token") ?: "")
        if (credential == null) {
            SdkDiagnostics.reportException(SdkException(tag, "content[custom_token] invalid,$content"))
            sendEvent(eventId, null)
            return
        }
        // Only a refresh persists the credential; a plain login posts it without saving it here.
        if (isTokenRefresh) {
            saveCredentials(credential.token, credential.uid)
        }
        sendEvent(eventId, credential)
    }

    fun login(type: String, params: Map<String, String>, retries: Int, eventId: Int) {
        // The params are copied so the caller's map is not changed, and any "type" entry already
        // in params is overwritten.
        val map = params.toMutableMap()
        map["type"] = type
        if (type == "token") {
            // Login uses the current API host and passes logoutOnExpired = true, so a ret of 2
            // logs the SDK out.
            BusinessApi.request(
                "/sdk/user1/login",
                httpClient,
                HttpRequest("POST", "", retries),
                map,
                3,
            ) { error, response, _ ->
                onLoginResponse(error, response, false, eventId, true)
            }
            return
        }
        BusinessApi.request(
            "/sdk/user1/login",
            httpClient,
            HttpRequest("POST", "", retries),
            map,
            3,
        ) { error, response, _ ->
            onLoginResponse(error, response, false, eventId, true)
        }
    }

    /**
     * 将第三方账号绑定到当前 User1。
     *
     * @param fn 回调 (status, credential)：1 成功，2 服务端返回 ret=2，0 失败
     */
    fun link(type: String, params: Map<String, String>, fn: (Int, User1Credential?) -> Unit) {
        val map = params.toMutableMap()
        map["type"] = type
        // onLinkResponse turns every outcome, including transport errors, into a status of 0, 1 or
        // 2 delivered on the main thread.
        BusinessApi.request(
            "/sdk/user1/link",
            httpClient,
            HttpRequest("POST", "", 1),
            map,
            7,
        ) { error, response, _ ->
            onLinkResponse(fn, error, response)
        }
    }

    /**
     * 向服务器请求解绑指定渠道的第三方关联。
     *
     * @param type 渠道类型标识（与 [link] 的 type 语义一致）
     * @param fn 回调 (success, links)：success=true 表示解绑成功；success=false 表示失败
     */
    fun unlink(type: String, fn: (Boolean, String?) -> Unit) {
        // The request body carries only the type; no stored credential is read here.
        BusinessApi.request(
            "/sdk/user1/unlink",
            httpClient,
            HttpRequest("POST", "", 1),
            mapOf("type" to type),
            7,
        ) { error, response, _ ->
            onUnlinkResponse(fn, error, response)
        }
    }

    /**
     * Deletes the logged-in account at the server; fn gets true for ret 1, on the main thread.
     */
    fun delete(fn: (Boolean) -> Unit) {
        BusinessApi.request("/sdk/user1/delete", httpClient, HttpRequest("POST", "", 1), mapOf(), 7) { error, response, _ ->
            val ok = error == null && response?.jsonBody?.getLongOrNull("ret") == 1L
            ExecutorDispatcher.runOnMainThread { fn(ok) }
        }
    }
}
