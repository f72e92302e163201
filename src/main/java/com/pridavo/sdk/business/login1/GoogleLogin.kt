/*
 * Drives a Google sign-in and turns it into an id token for the login flow. login checks the
 * config flag and Play services on a background thread. On the main thread it then either runs
 * signIn with a new client or hands off to the web authorization activity. signIn registers an
 * event handler first, then tries a silent sign-in; only if that fails does it launch the account
 * picker, whose activity result reaches the same event id. handleTaskResult then extracts the id
 * token or maps specific ApiException status codes to a web fallback or a cancellation.
 */
package com.pridavo.sdk.business.login1

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.safedk.android.utils.Logger
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.GoogleLoginConfig
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger

/**
 * Google 登录处理器。
 *
 * Google Play 服务可用且未强制网页登录时，先尝试 silentSignIn，失败则弹出账号选择页；
 * 否则回退到网页 OAuth 登录。成功时返回 Map("id_token" → idToken)。
 */
class GoogleLogin : LoginHandler {

    companion object {
        private val logger = ClassLogger(GoogleLogin::class)

        /**
         * 创建 Google Sign-In 客户端，请求 id_token 与邮箱权限。
         */
        fun createSignInClient(): GoogleSignInClient {
            logger.debug { "google web client-${GoogleLoginConfig.webClientId}" }
            // The options request an id token for the configured server client id, which is the
            // value handleTaskResult later reads, plus the email scope. Both getClient calls
            // dereference the tracked activity with !!, so this throws when no activity is
            // tracked.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GoogleLoginConfig.webClientId)
                .requestEmail()
                .build()
            GoogleSignIn.getClient(AdContext.currentActivity()!!, gso)
            return GoogleSignIn.getClient(AdContext.activity!!, gso)
        }

        /**
         * 检查 Google Play Services 是否可用。
         *
         * @return true 表示可以执行 Google Sign-In
         */
        fun isPlayServicesAvailable(context: Context): Boolean {
            // Only an exact SUCCESS counts, so any other result code sends login and logout down
            // the web-only path.
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        fun startActivityForResultChecked(activity: Activity, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            // A null intent returns without starting anything, and signIn relies on this instead
            // of checking signInIntent itself.
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Any throwable from getResult, not only ApiException, is reported and turned into null, which
     * handleTaskResult treats the same as a missing id token.
     */
    fun toAccount(task: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        return try {
            task.getResult(ApiException::class.java)
        } catch (e: Throwable) {
            SdkDiagnostics.reportException(e)
            null
        }
    }

    /**
     * 先静默登录；失败时打开账号选择页，结果通过事件回传。
     */
    fun signIn(
        client: GoogleSignInClient,
        onComplete: (Task<GoogleSignInAccount>?, Throwable?) -> Unit,
    ) {
        // The handler is registered before the silent sign-in starts, so its id can be posted to
        // directly on success and also bound to the picker's request code on failure.
        val eventId = getBus().registerHandler<Any?>(1) { _, result, _ ->
            if (result is OnActivityResultData) {
                val data = result.intent
                if (data == null) {
                    onComplete(null, Exception("gp signIn callback but data intent is null"))
                } else {
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnCompleteListener(AdContext.currentActivity()!!) { onComplete(it, null) }
                }
            } else {
                // The cast checks only that the payload is a Task; its account type argument is
                // unchecked.
                @Suppress("UNCHECKED_CAST")
                onComplete(result as Task<GoogleSignInAccount>, null)
            }
        }
        // When silent sign-in succeeds, its task is still routed through the event bus, so both
        // the silent and the picker paths finish in the same handler.
        client.silentSignIn().addOnCompleteListener(AdContext.currentActivity()!!) { task ->
            if (task.isSuccessful) {
                sendEvent(eventId, task, true)
                return@addOnCompleteListener
            }
            // 6008 为账号选择页的 requestCode
            SdkHelper.putActivityResultHandler(6008, eventId)
            // The request code is mapped to the event id before the picker is launched, so the
            // incoming activity result is forwarded to the handler registered above.
            startActivityForResultChecked(AdContext.currentActivity()!!, client.signInIntent, 6008)
        }
    }

    fun handleTaskResult(
        task: Task<GoogleSignInAccount>, onComplete: (outputs: Map<String, String>?, error: Throwable?) -> Unit
    ) {
        // A successful task whose account or id token is null is reported as an error, so callers
        // only ever receive a non-null id_token value.
        if (task.isSuccessful) {
            val account: GoogleSignInAccount? = toAccount(task)
            val idToken = account?.idToken
            if (idToken == null) {
                onComplete(null, Exception("gg login idToken empty"))
                return
            }
            onComplete(mapOf("id_token" to idToken), null)
            return
        }
        val error = task.exception
        if (error is ApiException) {
            // Status 8 switches to the web authorization flow with the same callback, posted to
            // the main thread. Status 12501 becomes TextKey.LoginCancel. Every other status,
            // and any non-ApiException failure, is passed on unchanged.
            when (error.statusCode) {
                8 -> {
                    ExecutorDispatcher.runOnMainThread { Stardust_AuthorizationActivity.loginWithGGWeb(onComplete) }
                    return
                }

                12501 -> {
                    onComplete(null, LocalizedException(TextKey.LoginCancel))
                    return
                }
            }
        }
        // A task that failed without an exception, such as a cancelled task, reaches the callback
        // with null for both arguments.
        onComplete(null, error)
    }

    override fun login(finish: (outputs: Map<String, String>?, error: Throwable?) -> Unit) {
        ExecutorDispatcher.executeOnPool {
            if (!GoogleLoginConfig.webLoginEnable &&
                isPlayServicesAvailable(AdContext.currentActivity()!!)
            ) {
                ExecutorDispatcher.runOnMainThread {
                    signIn(createSignInClient()) { task, error ->
                        if (error != null) {
                            finish(null, error)
                        } else {
                            handleTaskResult(task!!, finish)
                        }
                    }
                }
            } else {
                ExecutorDispatcher.runOnMainThread { Stardust_AuthorizationActivity.loginWithGGWeb(finish) }
            }
        }
    }

    override fun logout() {
        ExecutorDispatcher.executeOnPool {
            if (!GoogleLoginConfig.webLoginEnable &&
                isPlayServicesAvailable(AdContext.currentActivity()!!)
            ) {
                // Sign-out goes through a new client and is skipped entirely in web-only mode or
                // without Play services.
                ExecutorDispatcher.runOnMainThread { createSignInClient().signOut() }
            }
        }
    }
}
