/*
 * Shows a localized exit confirmation built with AlertDialog.Builder, with title, message and
 * button labels read from AppConfigLoader by TextKey. The OK button ends the whole process and
 * Cancel only closes the dialog.
 */
package com.pridavo.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.AdContext

class ExitDialog {
    fun showExitDialog() {
        val activity = AdContext.activity!!
        val builder = AlertDialog.Builder(
            activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        builder.setTitle(AppConfigLoader.getLocalizedText(TextKey.UIExitTitle))
        builder.setMessage(AppConfigLoader.getLocalizedText(TextKey.UIExitContent))
        builder.setPositiveButton(AppConfigLoader.getLocalizedText(TextKey.UIButtonOK)) { dialog, which ->
            exitProcess(dialog, which)
        }
        builder.setNegativeButton(AppConfigLoader.getLocalizedText(TextKey.UIButtonCancel)) { dialog, which ->
            dismissDialog(dialog, which)
        }
        val exitDialog = builder.create()
        // Back presses and taps outside the dialog cannot close it, so the user has to pick one of
        // the two buttons.
        exitDialog.setCancelable(false)
        exitDialog.setCanceledOnTouchOutside(false)
        // The dialog is only shown while the current activity is not finishing.
        if (!activity.isFinishing) {
            exitDialog.show()
        }
    }

    private companion object {
        fun exitProcess(dialog: DialogInterface, which: Int) {
            // Ends the process at once with status 0, without dismissing the dialog first.
            kotlin.system.exitProcess(0)
        }

        fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
