package com.pridavo.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pridavo.sdk.business.GoogleLoginConfig
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.login1.OAuthLogin
import com.pridavo.sdk.common.AdContext

/**
 * Opens the authorization page of a registered state type in the browser and, each time the user
 * comes back, asks the server for the result of that login (pending replies are asked again).
 */
@Suppress("ClassName")
class Stardust_AuthorizationActivity : Activity() {
    private val oauth = OAuthLogin()
    private val handler = Handler(Looper.getMainLooper())
    private var type = ""
    private var nonce = ""
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getStringExtra(EXTRA_TYPE) ?: ""
        // Only the Google page is known; any other or unregistered type fails at once
        if (type !in types || type != "gg_web") {
            finish(null, Exception("oauth type not support,$type"))
            return
        }
        val endpoint = "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&scope=openid%20email&client_id=" +
            GoogleLoginConfig.webClientId
        val params = oauth.createOAuthParams(type, StringBuilder(endpoint))
        nonce = params["nonce"]!!
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(params["url"])))
    }

    override fun onResume() {
        super.onResume()
        // The first resume is the one before the browser opens
        if (opened) poll() else opened = true
    }

    private fun poll() {
        if (isFinishing) return
        oauth.startOAuthLogin(type, nonce) { status, data ->
            when (status) {
                1 -> finish(data, null)
                2 -> handler.postDelayed({ poll() }, 2000)
                else -> finish(null, Exception("oauth login fail"))
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish(null, LocalizedException(TextKey.LoginCancel))
    }

    private fun finish(data: Map<String, String>?, error: Throwable?) {
        handler.removeCallbacksAndMessages(null)
        finish()
        callback?.invoke(data, error)
        callback = null
    }

    companion object {
        private const val EXTRA_TYPE = "stardust_oauth_type"
        private val types = mutableSetOf<String>()
        private var callback: ((Map<String, String>?, Throwable?) -> Unit)? = null

        @JvmStatic
        fun register(type: String) {
            types += type
        }

        @JvmStatic
        fun loginWithGGWeb(fn: (Map<String, String>?, Throwable?) -> Unit) {
            callback = fn
            val activity = AdContext.activity!!
            activity.startActivity(Intent(activity, Stardust_AuthorizationActivity::class.java).putExtra(EXTRA_TYPE, "gg_web"))
        }
    }
}
