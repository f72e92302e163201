/*
 * Base class for login flows, holding the one concrete step they share: fetching user info.
 * doRequestUserInfo registers a handler on the event bus and passes the handler id to
 * UserInfoHandler.fetchUserInfo, so the fetched result is delivered back through that handler.
 * Subclasses supply the session, login, resume, logout and account-switch behaviour.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.CodedString
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.logger.ClassLogger

abstract class AbstractLoginFlow {
    fun doRequestUserInfo(uid: String, user: UserProfile? = null, data: CodedString? = null) {
        val bus = getBus()
        // The handler is registered before the fetch starts because the fetch needs the handler
        // id.
        val handlerId = bus.registerHandler<Any?>(
            1,
            { eventId, result, context ->
                if (result == null) {
                    // A null result is ignored.
                    return@registerHandler
                }
                // Only fill in the region info when the user does not have it yet
                if (user != null && !user.info.hasRegion()) {
                    val info = result as ExtraInfo
                    user.setInfo(info)
                    // The same ExtraInfo is applied to the user and to the shared
                    // ApiUrls.userInfo. It is applied only when a user was passed in.
                    ApiUrls.userInfo.applyRegion(info)
                }
            })
        UserInfoHandler().fetchUserInfo(uid, mapOf("data" to data), Int.MAX_VALUE, handlerId)
    }

    abstract fun switchAccount(type: LoginType?)
    abstract fun startLogin(type: LoginType?, flag: Boolean)
    val logger = ClassLogger(this::class)
    abstract fun getSession(): UserProfile?
    abstract fun resumeSession(user: UserProfile, s: Boolean)
    abstract fun onAlreadyLoggedIn(flag: Boolean)
    abstract fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit)
    abstract fun getManager(): LoginModule
}
