// Stand-in for Google's User Messaging Platform (plain): the info update succeeds, a form is always available, consent is required until the form is shown.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private val main = Handler(Looper.getMainLooper())

class FormError(val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

/** The consent status is kept in the app's preferences, so a given consent holds at the next start. */
class ConsentInformation internal constructor(context: Context) {
    private val prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)

    /**
     * REQUIRED until a form is shown; real UMP gives UNKNOWN before its first update.
     */
    var consentStatus: Int
        get() = prefs.getInt("status", ConsentStatus.REQUIRED)
        internal set(value) {
            prefs.edit().putInt("status", value).apply()
        }

    val isConsentFormAvailable: Boolean = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        // Contacts no server and never fails, unlike the real update.
        main.post { onSuccess.onConsentInfoUpdateSuccess() }
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

class ConsentForm internal constructor(private val info: ConsentInformation) {
    /**
     * No form appears; OBTAINED is stored at once instead of after the user's choice.
     */
    fun show(activity: Activity, onDismissed: OnConsentFormDismissedListener) {
        main.post {
            info.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
            onDismissed.onConsentFormDismissed(null)
        }
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadConsentForm(context: Context, onLoaded: OnConsentFormLoadSuccessListener, onFailure: OnConsentFormLoadFailureListener) {
        val form = ConsentForm(getConsentInformation(context))
        main.post { onLoaded.onConsentFormLoadSuccess(form) }
    }

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}
