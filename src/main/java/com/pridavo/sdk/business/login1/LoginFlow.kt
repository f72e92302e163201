/*
 * Device-based login: a user is identified by a uid stored in the device store as
 * "<timestamp>^<uid>". If no uid is stored, one is built from the device id. startLogin loads or
 * creates that session, registers it with ApiUrls.userInfo, completes the login and then requests
 * a token. onSessionUpdate handles each token result: it writes region and country onto the
 * session, saves the session and fetches user info. resumeSession takes a user that already exists
 * instead. Account switching posts a not-supported event, and logout reports success straight
 * away.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.DeviceInfo
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.currentTimeMillis

private fun describeSuccess(uid: String, regionInfo: UserProfile): String {
    return "doSomethingWhenSuccess,uid=${uid},regionInfo=${regionInfo.info}"
}

private fun loginStartMessage(): String {
    return "login start"
}

/**
 * Bus handler for requestUserToken. It reads flow.session with !!, so session must already be set;
 * startLogin sets it before it calls requestUserToken.
 */
private fun onSessionUpdate(
    flow: LoginFlow,
    eventId: Int,
    result: Any?,
    context: EventHandlerContext
) {
    // A null result ends the subscription
    if (result == null) {
        // Removes every listener for this event id, so later results for it are no longer handled.
        context.eventQueue.removeListeners(eventId)
        return
    }
    val tokenData = result as TokenLoader.Data
    val current = flow.session!!
    current.setInfo(ExtraInfo(tokenData.region, tokenData.country))
    current.saveInfo()
    // A null eventName means no login event is recorded here, unlike in resumeSession.
    flow.saveToken(flow.session!!, null, false)
    val value = ApiUrls.userInfo.getUid()!!
    flow.doRequestUserInfo(value)
}

private fun tokenRequestMessage(): String {
    return "requestUserToken start"
}

class LoginFlow(@JvmField val manager: LoginModule) : AbstractLoginFlow() {

    /**
     * Volatile because getSession and the token handler may read it outside the thread that
     * assigned it. It is filled lazily by getSession or replaced by startLogin.
     */
    @JvmField
    @Volatile
    var session: LoginUser? = null
    /**
     * Uses load-only mode, so it never creates a user. It returns null until a uid has been stored
     * or startLogin has run.
     */
    override fun getSession(): UserProfile? {
        if (session == null) {
            session = loadOrCreateSession(true)
        }
        return session
    }

    override fun switchAccount(type: LoginType?) {
        postEvent(EventCode.SwitchAccount.ordinal, 0, TextKey.LoginNoSupport.ordinal)
    }

    override fun startLogin(type: LoginType?, flag: Boolean) {
        logger.log {
            loginStartMessage()
        }
        // With loadOnly false the method always returns a user, so the !! cannot fail here.
        session = loadOrCreateSession(false)!!
        ApiUrls.userInfo.applyRegInfo(session!!.userId, session!!.toRecord())
        manager.completeLogin()
        manager.recordLoginEvent("device")
        requestUserToken()
        sendEvent(EventCode.PushRoleData.ordinal)
    }

    /**
     * Normalizes the uid before it is applied to ApiUrls.userInfo. Callers that pass a null
     * eventName skip recordLoginEvent.
     */
    fun saveToken(user: UserProfile, eventName: String?, flag: Boolean) {
        val userKey = UserInfo.normalizePlatformUid(user.userId)
        logger.log {
            describeSuccess(userKey, user)
        }
        ApiUrls.userInfo.applyAccountSession(userKey, flag, user)
        if (eventName != null) {
            manager.recordLoginEvent(eventName)
        }
    }

    override fun resumeSession(user: UserProfile, flag: Boolean) {
        saveToken(user, "token", true)
        val value = ApiUrls.userInfo.getUid()!!
        manager.completeLogin()
        // Passing the user lets the fetched region fill in that user's info if it has none.
        doRequestUserInfo(value, user)
        sendEvent(EventCode.PushRoleData.ordinal)
    }

    override fun onAlreadyLoggedIn(flag: Boolean) {
        manager.completeLogin()
    }

    override fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    fun loadOrCreateSession(loadOnly: Boolean): LoginUser? {
        val storage = KeyValueStore.getStorage()
        val sequence = storage.decodeString(StorageKeys.deviceUid)
        // Stored as "<timestamp>^<uid>"
        if (sequence != null && sequence.length != 0) {
            val list = sequence.split('^')
            // For example, "1700^abc" gives uid "abc" with createdAt 1700, and "x^abc" gives uid
            // "abc" with the current time. "^abc" fails this check, and any parts after the second
            // are ignored.
            if (list.size >= 2 && list[0].length > 0 && list[1].length > 0) {
                val timestamp = list[0].toLongOrNull()
                val createdAt = if (timestamp == null) {
                    currentTimeMillis()
                } else {
                    timestamp
                }
                val uid = list[1]
                return LoginUser(uid, createdAt, false)
            }
        }
        // Load-only callers get null rather than a newly created user.
        if (loadOnly) {
            return null
        }
        val deviceId = ApiUrls.deviceInfo.deviceId
        val uid = LoginPlatform.makeDeviceId(deviceId)
        val now = currentTimeMillis()
        // The third argument is true only for a newly created user; users loaded from storage get
        // false.
        val user = LoginUser(uid, now, true)
        user.saveInfo()
        return user
    }

    override fun getManager(): LoginModule {
        return manager
    }

    fun requestUserToken() {
        logger.log {
            tokenRequestMessage()
        }
        val bus = getBus()
        val handlerId = bus.registerHandler<Any?>(
            1,
            { eventId, result, context ->
                onSessionUpdate(this, eventId, result, context)
            })
        TokenLoader().fetchToken(Int.MAX_VALUE, handlerId)
    }
}
