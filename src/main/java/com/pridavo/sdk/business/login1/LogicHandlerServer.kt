/*
 * Runs User1 login as a chain of callbacks: login picks a type, platformLogin turns it into
 * params, User1Login trades them, and the handler from credentialHandler finishes in onLoggedIn.
 * The session field is the shared state. It is rebuilt lazily from the saved credential, replaced
 * on login and link, patched on unlink, and cleared on logout or a null credential.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher

/**
 * Logs in through the server's User1 accounts: a platform sign-in (none for guest) gives the
 * params that /sdk/user1/login trades for a credential, which is saved and resumed by token
 * on the next start. Link, unlink and account deletion go to the same server.
 */
class LogicHandlerServer(@JvmField val manager: LoginModule) : AbstractLoginFlow() {

    /**
     * Null means no user is known; getSession refills it from storage on demand.
     */
    @JvmField
    @Volatile
    var session: WrappedLoginUser? = null

    /**
     * When nothing is saved or parse yields null, session stays null and the next call looks
     * again.
     */
    override fun getSession(): UserProfile? {
        if (session == null) {
            session = User1Login.getSavedCredentials()?.let { User1Credential.parse(it.first) }
                ?.let { LoginPlatform.createSession(it.toAccountData()) }
        }
        return session
    }

    override fun switchAccount(type: LoginType?) {
        login(type, true)
    }

    /**
     * flag is ignored; only switchAccount marks the login as initiative.
     */
    override fun startLogin(type: LoginType?, flag: Boolean) {
        login(type, false)
    }

    private fun login(type: LoginType?, initiative: Boolean) {
        // No type: the user picks one in the login dialog, shown on the main thread
        if (type == null) {
            ExecutorDispatcher.runOnMainThread {
                // Only types LoginPlatform supports are offered; a pick re-enters login, so the
                // chosen type takes the normal path.
                LoginPlatform.selectLoginType(LoginType.entries.filter { LoginPlatform.supports(it) }) { picked, cancel ->
                    if (cancel || picked == null) {
                        manager.reportLoginResult(initiative, TextKey.LoginCancel)
                    } else {
                        login(picked, initiative)
                    }
                }
            }
            return
        }
        platformLogin(type) { params, error ->
            if (params == null) {
                logger.log { "platform login fail,type=$type,$error" }
                // A LocalizedException supplies its own text; any other error reports LoginFail.
                manager.reportLoginResult(initiative, (error as? LocalizedException)?.langText ?: TextKey.LoginFail)
                return@platformLogin
            }
            User1Login().login(type.name, params, 3, credentialHandler(type.name, initiative))
        }
    }

    private fun platformLogin(type: LoginType, fn: (Map<String, String>?, Throwable?) -> Unit) {
        // A guest is the device id, which every request carries
        if (type == LoginType.guest) {
            fn(mapOf(), null)
        } else {
            manager.getPlatform().login(type, fn)
        }
    }

    /**
     * Returns the id of a bus handler that User1Login answers with either a User1Credential or
     * null.
     */
    private fun credentialHandler(loginType: String, initiative: Boolean): Int {
        return getBus().registerHandler<Any?>(1) { _, result, _ ->
            if (result == null) {
                // A null result drops the session before the failure reaches the manager.
                session = null
                manager.reportLoginResult(initiative)
                return@registerHandler
            }
            onLoggedIn(result as User1Credential, loginType, initiative)
        }
    }

    private fun onLoggedIn(credential: User1Credential, loginType: String, initiative: Boolean) {
        // The credential is stored first, so getSession and resumeSession can find it on a later
        // start.
        User1Login.saveCredentials(credential.token, credential.uid)
        val user = LoginPlatform.createSession(credential.toAccountData())
        session = user
        // The host is recorded under the uid, so AccountStore can later tell which API domain this
        // account used.
        AccountStore.save(credential.uid, ApiUrls.apiDomain.value)
        ApiUrls.userInfo.applyAccountSession(credential.uid, true, user)
        // the credential's token is the session id the caller gets
        ApiUrls.userInfo.setSessionId(credential.token)
        manager.completeLogin(initiative, credential.token)
        // loginType is "token" when this is reached through resumeSession.
        manager.recordLoginEvent(loginType)
        doRequestUserInfo(credential.uid, user)
        sendEvent(EventCode.PushRoleData.ordinal)
    }

    override fun resumeSession(user: UserProfile, s: Boolean) {
        // The saved credential is refreshed before the session is used
        User1Login().fetchToken(3, credentialHandler("token", false))
    }

    override fun onAlreadyLoggedIn(flag: Boolean) {
        // With no stored session id, the caller gets an empty string.
        manager.completeLogin(sid = ApiUrls.userInfo.getSessionId() ?: "")
    }

    /**
     * deleteAccount true deletes the account at the server first; either way the linked platforms are
     * signed out and the saved credential goes.
     */
    override fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit) {
        val uid = ApiUrls.userInfo.getUid() ?: ""
        // Tags that LoginType.parse rejects are skipped; without a session, no platform is signed
        // out.
        val linked = session?.tags.orEmpty().mapNotNull { LoginType.parse(it) }
        if (!deleteAccount) {
            linked.forEach { manager.getPlatform().logout(it) }
            User1Login.clearCredentials(uid)
            session = null
            fn(true)
            return
        }
        // If deletion fails, nothing is signed out, the credential stays and fn gets false.
        User1Login().delete { ok ->
            if (ok) {
                linked.forEach { manager.getPlatform().logout(it) }
                User1Login.clearCredentials(uid)
                session = null
            }
            fn(ok)
        }
    }

    override fun getManager(): LoginModule {
        return manager
    }

    fun linkType(type: LoginType) {
        val role = EventCode.Link.ordinal
        platformLogin(type) { params, error ->
            if (params == null) {
                postEvent(role, 0, ((error as? LocalizedException)?.langText ?: TextKey.Fail).ordinal)
                return@platformLogin
            }
            User1Login().link(type.name, params) { status, credential ->
                when (status) {
                    1 -> {
                        // The new credential carries the updated links
                        User1Login.saveCredentials(credential!!.token, credential.uid)
                        session = LoginPlatform.createSession(credential.toAccountData())
                        postEvent(role, 1, TextKey.Success.ordinal, session!!.tags)
                    }
                    2 -> postEvent(role, 0, TextKey.LinkAlready.ordinal)
                    else -> postEvent(role, 0, TextKey.Fail.ordinal)
                }
            }
        }
    }

    fun unlinkType(type: LoginType) {
        val role = EventCode.Unlink.ordinal
        User1Login().unlink(type.name) { ok, links ->
            if (!ok) {
                postEvent(role, 0, TextKey.Fail.ordinal)
                return@unlink
            }
            // Local tags are replaced with the server's list; with no session, the success reply
            // carries null tags.
            session?.data?.tags = links!!
            manager.getPlatform().logout(type)
            postEvent(role, 1, TextKey.Success.ordinal, session?.tags)
        }
    }
}
