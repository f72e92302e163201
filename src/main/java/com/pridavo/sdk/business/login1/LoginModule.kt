/*
 * Takes login-related bus events (login, logout, link, unlink, switch account, region, transfer
 * query and customer service) and passes them to a login flow chosen once from the app config.
 * Results go back as posted events that carry the caller's role, a status of 1 or 0 and a TextKey
 * ordinal. The handlers list binds each event code to a thin call* wrapper, and each wrapper
 * forwards to the method that does the work. Those methods share user state through
 * ApiUrls.userInfo, which resetLoginState clears. Logout runs through the flow directly, or asks
 * the platform for a mode and lets handleLogoutChoice act on the returned status. On success,
 * completeLogin posts the user data and recordLoginEvent sends tracking and push events built from
 * the stored token.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_DataLogin
import com.pridavo.sdk.Stardust_TransferInfoOptions
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.eventHookCanNotLogout
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.business.push.PushEventType
import com.pridavo.sdk.business.push.PushKey
import com.pridavo.sdk.business.push.PushEventDispatcher
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.getLongOrNull

class LoginModule : EventSource {
    /**
     * Lazy, so the flow is picked from the config current at first access; a later config change
     * never swaps the handler.
     */
    val logicHandler by lazy { createLogicHandler() }
    /**
     * Platform side of the module, used for the logout mode, the login check and opening customer
     * service.
     */
    private val platform = LoginPlatform()

    // Projects 1, 2 and 3 log in through the server-side handler
    private fun createLogicHandler(): AbstractLoginFlow {
        val projectId = ApiUrls.appConfigLazy.value.appId.toIntOrNull()
        return if (projectId == 1 || projectId == 2 || projectId == 3) {
            LogicHandlerServer(this)
        } else {
            LoginFlow(this)
        }
    }

    fun getPlatform() = platform

    fun getCurrentUser(): UserProfile? {
        return logicHandler.getSession()
    }

    /**
     * Only a LoginFlow handler forwards the region data; with LogicHandlerServer this does
     * nothing.
     */
    private fun notifyFaidReady(role: Int, data: String, ctx: EventHandlerContext) {
        if (logicHandler is LoginFlow) {
            sendEvent(EventCode.FAIDReady.ordinal, Pair(3, data), true)
        }
    }


    private fun fetchTransferInfo(role: Int, data: Stardust_TransferInfoOptions, ctx: EventHandlerContext) {
        TransferHelper.requestTransferGet(data)
    }

    private fun fetchCustomerServiceDot(role: Int, data: Any?, ctx: EventHandlerContext) {
        // An empty config value is reported as an exception and answered with Fail, and no request
        // is made.
        var gameSpiritDotUrl: String = RemoteConfig.getConfig("game_spirit_dot")
        if (gameSpiritDotUrl.isEmpty()) {
            SdkDiagnostics.reportException(Exception("game_spirit_dot is empty"))
            postEvent(role, 0, TextKey.Fail.ordinal)
            return
        }
        // The session id is appended with "&", so the configured URL must already carry a query
        // string, e.g. "…?a=1" becomes "…?a=1&to=<sessionId>".
        gameSpiritDotUrl += "&to=${ApiUrls.userInfo.getSessionId()}"
        GlobalLogger.debug { "getCustomerServiceDotInfo url=$gameSpiritDotUrl" }

        // GET with redirects followed; whether a failed status is retried is decided by
        // httpRetryCheckErrorStatus.
        HttpClient.send(
            HttpRequest(
                "GET",
                gameSpiritDotUrl
            ).withFollowRedirects(true),
            { err, res ->
                if (err != null) {
                    postEvent(role, 0, TextKey.Fail.ordinal)
                    return@send
                }
                // Once there is no error, the response and its JSON body are asserted non-null, so
                // a missing body throws inside the callback.
                val body = res!!.jsonBody!!
                val ret = body.getLongOrNull("ret")
                GlobalLogger.debug { "getCustomerServiceDotInfo ret=$ret" }
                // Only a ret of exactly 1 counts as success; a missing ret or any other value,
                // such as 0, posts Unknown rather than Fail.
                if (ret == null || ret != 1L) {
                    postEvent(role, 0, TextKey.Unknown.ordinal)
                    return@send
                }
                postEvent(role, 1, TextKey.Success.ordinal)
            },
            ::httpRetryCheckErrorStatus)

    }

    private fun linkAccount(role: Int, data: String, ctx: EventHandlerContext) {
        // The local copy of the lazy property lets the type check below smart-cast it to
        // LogicHandlerServer.
        val logicHandler = logicHandler
        if (logicHandler !is LogicHandlerServer) {
            postEvent(role, 0, TextKey.NotReady.ordinal)
            return
        }
        val link = LoginType.parse(data)
        // An unparseable type and guest are both rejected with LinkTypeInValid before the server
        // flow is called.
        if (link == null || link == LoginType.guest) {
            postEvent(role, 0, TextKey.LinkTypeInValid.ordinal)
            return
        }
        logicHandler.linkType(link)
    }


    private fun unlinkAccount(role: Int, data: String, ctx: EventHandlerContext) {
        val logicHandler = logicHandler
        if (logicHandler !is LogicHandlerServer) {
            postEvent(role, 0, TextKey.NotReady.ordinal)
            return
        }
        val link = LoginType.parse(data)
        if (link == null || link == LoginType.guest) {
            postEvent(role, 0, TextKey.LinkTypeInValid.ordinal)
            return
        }
        logicHandler.unlinkType(link)
    }

    private fun performLogout(role: Int, data: Boolean, ctx: EventHandlerContext) {
        logger.debug { "callLogout data=$data" }
        // When true (delete the account), the flow logs out at once; when false, the platform first
        // picks a mode that handleLogoutChoice then follows.
        if (data) {
            logicHandler.logout(data) { ok ->
                if (!ok) {
                    postEvent(role, 0, TextKey.Fail.ordinal)
                    return@logout
                }
                resetLoginState()
                postEvent(role, 1, TextKey.Success.ordinal)
            }
        } else {
            // The platform decides how the logout proceeds
            platform.checkLinked { status ->
                handleLogoutChoice(role, data, status)
            }
        }
    }

    /**
     * Used after a confirmed logout; it empties the shared user info and calls unregisterEvents
     * for the Login and SetRegion codes.
     */
    fun resetLoginState() {
        ApiUrls.userInfo.clear()
        getBus().unregisterEvents(EventCode.Login.ordinal, EventCode.SetRegion.ordinal)
    }

    fun recordLoginEvent(loginType: String) {
        val userInfo = ApiUrls.userInfo
        // Token info is asserted non-null, so this must run only after login has filled userInfo.
        val tok = userInfo.getRegInfo()!!
        val data = mutableMapOf(
            "login_type" to loginType,
            "language" to SdkHelper.language
        )
        // regtime is sent only when the token does not ask to hide it.
        if (!tok.hideRegTime) {
            data["regtime"] = tok.regTime.toString()
        }
        ApiUrls.pushHelper.post("/flowsdk/event", mapOf("event" to "login", "data" to data), retryCount = 2)

        // The reg event reuses the login data with login_type renamed to reg_type, e.g.
        // {login_type=email, language=en} becomes {language=en, reg_type=email}.
        if (tok.supports(1)) {
            val tData = data.toMutableMap()
            tData["reg_type"] = loginType
            tData.remove("login_type")
            ApiUrls.pushHelper.post("/flowsdk/event", mapOf("event" to "reg", "data" to tData), retryCount = 2)
        }

        val sData = mapOf(
            PushKey.UserId to userInfo.getUid()!!,
            PushKey.UserMethod to loginType,
            PushKey.UserRegTime to tok.regTime,
        )

        // isNewUser is asserted non-null; a new user gets Reg followed by Login, and anyone else
        // gets Login only.
        if (tok.isNewUser!!) {
            PushEventDispatcher.dispatch(PushEventType.Reg, sData)
            PushEventDispatcher.dispatch(PushEventType.Login, sData)
        } else {
            PushEventDispatcher.dispatch(PushEventType.Login, sData)
        }
    }

    // status: 0 = bind an account first, 1 = logout through the login handler, 2 = closed
    private fun handleLogoutChoice(role: Int, data: Boolean, status: Int) {
        when (status) {
            0 -> {
                // The result goes through replySimpleResult, which posts status 0 whatever the
                // check returns.
                platform.bindAccount {
                    replySimpleResult(role, it)
                }
                return
            }

            1 -> {
                // Same path as performLogout takes when data is true: on success the state is
                // reset and Success is posted.
                logicHandler.logout(data) { ok ->
                    if (!ok) {
                        postEvent(role, 0, TextKey.Fail.ordinal)
                        return@logout
                    }
                    resetLoginState()
                    postEvent(
                        role,
                        1,
                        TextKey.Success.ordinal
                    )
                }
            }

            2 -> {
                postEvent(role, 0, TextKey.Fail.ordinal)
            }
        }
    }

    private fun onSetRegion(role: Int, data: String, ctx: EventHandlerContext) {
        notifyFaidReady(role, data, ctx)
    }

    private fun callLogout(role: Int, data: Boolean, ctx: EventHandlerContext) {
        performLogout(role, data, ctx)
    }

    private fun callSwitchAccount(role: Int, data: String?, ctx: EventHandlerContext) {
        switchAccount(role, data, ctx)
    }

    fun reportLoginResult(initiative: Boolean = false, txt: TextKey = TextKey.LoginFail) {
        // Only the server flow reports login_fail, and only for a non-initiative call using the
        // default LoginFail text.
        if (logicHandler is LogicHandlerServer && !initiative && txt == TextKey.LoginFail) {
            ApiUrls.pushHelper.report("login_data", mapOf("login_step" to "login_fail"))
        }
        // Failures go to the SwitchAccount code when initiative is true and to Login otherwise,
        // always with status 0.
        postEvent(
            (if (initiative) EventCode.SwitchAccount else EventCode.Login).ordinal,
            0,
            txt.ordinal
        )
    }

    fun completeLogin(
        initiative: Boolean = false,
        sid: String = ""
    ) {
        val userInfo = ApiUrls.userInfo
        // Each null user field becomes an empty string, so the posted data never holds nulls.
        val data = Stardust_DataLogin(
            userId = userInfo.getUid() ?: "",
            sessionId = sid,
            username = userInfo.getUserName() ?: "",
            nickname = userInfo.getUserName() ?: "",
            avatar = userInfo.getServerId() ?: "",
            accessToken = userInfo.getLoginToken() ?: "",
        )
        logger.debug { "handleLoginSuccessCallback,data=$data,switch=$initiative" }
        postEvent(
            (if (initiative) EventCode.SwitchAccount else EventCode.Login).ordinal,
            1,
            TextKey.Success.ordinal,
            data
        )
    }

    private fun callLogin(role: Int, data: String?, ctx: EventHandlerContext) {
        loginAccount(role, data, ctx)
    }

    private fun callLink(role: Int, data: String, ctx: EventHandlerContext) {
        linkAccount(role, data, ctx)
    }

    private fun callUnlink(role: Int, data: String, ctx: EventHandlerContext) {
        unlinkAccount(role, data, ctx)
    }

    private fun callTransferGet(role: Int, data: Stardust_TransferInfoOptions, ctx: EventHandlerContext) {
        fetchTransferInfo(role, data, ctx)
    }

    private fun callCustomerServiceDot(role: Int, data: Any?, ctx: EventHandlerContext) {
        fetchCustomerServiceDot(role, data, ctx)
    }

    private fun loginAccount(role: Int, data: String?, ctx: EventHandlerContext) {
        logger.debug { "callLogin - $data" }
        // When a user is already logged in, no new login starts; the flow's onAlreadyLoggedIn is called,
        // with true when a type string was given.
        if (ApiUrls.userInfo.hasUid()) {
            logger.info { "callLogin,login already,uid=${ApiUrls.userInfo.getUid()}" }
            logicHandler.onAlreadyLoggedIn(data != null)
            return
        }
        if (logicHandler is LogicHandlerServer) {
            ApiUrls.pushHelper.report("login_data", mapOf("login_step" to "login_req"))
        }
        // A null type or "token" first tries to resume the stored session
        if (data == null || data == "token") {
            val user = logicHandler.getSession()
            logger.debug { "callLogin,currentUser - ${user?.userId}" }
            if (user != null) {
                logicHandler.resumeSession(user, data != null)
                return
            }
            // "token" with no stored session ends at once with the default LoginFail report.
            if (data == "token") {
                reportLoginResult()
                return
            }

        }
        // A string that LoginType.parse cannot read also gives a null type here, just as a null
        // input does.
        val loginType = data?.let { LoginType.parse(it) }

        // The second argument is true whenever the caller supplied any type string, even one that
        // failed to parse.
        logicHandler.startLogin(loginType, data != null)
    }

    private fun switchAccount(role: Int, data: String?, ctx: EventHandlerContext) {
        var l: LoginType? = null
        // A null or empty string passes a null type on; only a non-empty unparseable string is
        // rejected with LoginNoSupport.
        if (!data.isNullOrEmpty()) {
            l = LoginType.parse(data)
            if (l == null) {
                postEvent(
                    role,
                    0,
                    TextKey.LoginNoSupport.ordinal
                )
                return
            }
        }
        logicHandler.switchAccount(l)
    }

    private fun onCustomerService(role: Int, data: Any?, ctx: EventHandlerContext) {
        GlobalLogger.info { "onCustomerService" }
        platform.openCustomerService()
    }


    override fun bindQueue(queue: EventBus) {

    }

    override val handlers: List<AbstractHandler<*, *>>
        get() {
            val result = mutableListOf<AbstractHandler<*, *>>()
            sendEvent(EventCode.CanLogout.ordinal, mainThread = true)
            // Login, Link and Unlink are wrapped by eventHookCanNotLogout; only the Login handler
            // passes the extra argument 0.
            result += HookedEventHandler(
                EventCode.Login.ordinal,
                this::callLogin,
                ::eventHookCanNotLogout,
                0
            ).addEvents(EventCode.Init.ordinal)
            result += EventHandler(
                EventCode.Logout.ordinal,
                this::callLogout
            ).addEvents(EventCode.CanLogout.ordinal)
            result += ReceiverHandler(
                EventCode.SetRegion.ordinal,
                this::onSetRegion
            )
            result += HookedEventHandler(
                EventCode.Link.ordinal,
                this::callLink,
                ::eventHookCanNotLogout
            )
            result += HookedEventHandler(
                EventCode.Unlink.ordinal,
                this::callUnlink,
                ::eventHookCanNotLogout
            )
            result += EventHandler(
                EventCode.TransferGet.ordinal,
                this::callTransferGet
            ).addEvents(EventCode.Login.ordinal)
            result += EventHandler(
                EventCode.SwitchAccount.ordinal,
                this::callSwitchAccount
            ).addEvents(EventCode.Login.ordinal, EventCode.CanLogout.ordinal)
            result += ReceiverHandler(
                EventCode.CustomerService.ordinal,
                this::onCustomerService
            ).addEvents(EventCode.PushRoleData.ordinal)
            result += EventHandler(
                EventCode.CustomerServiceDot.ordinal,
                this::callCustomerServiceDot
            ).addEvents(EventCode.PushRoleData.ordinal)
            return result
        }
    override val listeners: List<BasicHandler<*>>
        get() = listOf()

    companion object {
        private val logger = ClassLogger(LoginModule::class)

        // Single shared module, created on first access.
        val instance: LoginModule by lazy { LoginModule() }

        // Both outcomes are posted with status 0
        @JvmStatic
        private fun replySimpleResult(role: Int, data: Boolean) {
            if (!data) {
                postEvent(role, 0, TextKey.Fail.ordinal)
            } else {
                postEvent(role, 0, TextKey.Success.ordinal)
            }
        }
    }

}
