package com.pridavo.sdk.helper.dialog

import android.app.ProgressDialog
import com.pridavo.sdk.common.AdContext

/**
 * The spinner shown on the current activity while a request runs; it cannot be cancelled.
 */
class LoadingDialog : ProgressDialog(AdContext.activity!!) {
    init {
        setCancelable(false)
    }
}
