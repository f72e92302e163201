/*
 * Shows a thank-you dialog built from a layout resource looked up by name, and posts a StoreGuide
 * event with Success when it closes. The dismiss listener is its only link back to the SDK, so an
 * outside tap, back press or any other dismissal reports the same result.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.WindowManager
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.helper.ImageLoader

class StoreGuideThanksDialog {

    companion object {
        private fun onStoreGuideDismissed(di: DialogInterface) {
            // Report the store guide as finished once the dialog closes
            postEvent(EventCode.StoreGuide.ordinal, 1, TextKey.Success.ordinal, null)
        }
    }

    fun show() {

        val dialog =
            AlertDialog.Builder(AdContext.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
                .create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setView(
            LayoutInflater.from(AdContext.activity).inflate(
                ImageLoader.getLayoutId(
                    AdContext.activity!!,
                    "stardust_res_yingxiongmaoxiantuan_store_guide2_dialog"
                ), null
            )
        )
        dialog.setOnDismissListener { d ->
            onStoreGuideDismissed(
                d
            )
        }

        // Nothing is shown for a finishing activity, so the dismiss listener never runs and no
        // StoreGuide event is posted.
        if (!AdContext.activity!!.isFinishing) {
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
