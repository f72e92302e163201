/*
 * Builds a portrait account-settings screen inside the activity taken from AdContext. Its rows are
 * recovery, delete-account, logout and close. The delete row opens a confirmation dialog whose OK
 * button logs out with true. The logout row logs out directly, and close just finishes. Every path
 * that leaves the screen goes through the finish callback given to onCreate. A separate bind
 * dialog lists the supported "gg" and "fb" login types with Bind/Unbind toggles, each backed by a
 * per-row flag that the SDK link and unlink results keep in step with the button text.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ViewLookup
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader
import kotlin.jvm.internal.Ref

class AccountSettingsActivity: Stardust_ReceiverActivity.InternalActivity() {
    /**
     * Set in onCreate; before that, invokeFinish quietly does nothing.
     */
    private var finishCallback: (() -> Unit)? = null
    private fun invokeFinish() {
        finishCallback?.invoke()
    }


    /**
     * Assigned in onCreate; any method reaching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    override fun onCreate(finishCallback: () -> Unit) {
        this.finishCallback = finishCallback
        // The !! throws if AdContext has no current activity, aborting setup before any view is
        // built.
        this.activity = AdContext.activity!!
        this.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The layout is resolved by resource name at runtime, and initViews must run after this
        // because its lookups search the content set here.
        this.activity.setContentView(
            ImageLoader.getLayoutId(activity, "stardust_res_yingxiongmaoxiantuan_account_dialog")
        )
        initViews()
    }

    private fun initViews() {
        val activity = this.activity
        // IDs are also resolved by name; if a name is absent from the layout, findViewById yields
        // null and the first use of that row throws.
        val getTransferRel = activity.findViewById<RelativeLayout>(ImageLoader.getViewId(activity, "rel_account_get_transfer"))!!
        val recoveryRel = activity.findViewById<RelativeLayout>(ImageLoader.getViewId(activity, "rel_account_recovery"))!!
        val accountDelRel = activity.findViewById<RelativeLayout>(ImageLoader.getViewId(activity, "rel_account_account_del"))!!
        val logoutRel = activity.findViewById<RelativeLayout>(ImageLoader.getViewId(activity, "rel_account_logout"))!!

        //隐藏获取转移码
        getTransferRel.visibility = View.GONE

        recoveryRel.setOnClickListener { onRecoveryClick(it) }
        // The handlers take the owning instance explicitly, so `this` is passed through rather
        // than captured.
        accountDelRel.setOnClickListener { onDeleteAccountClick(this, it) }
        logoutRel.setOnClickListener { onLogoutClick(this, it) }
        activity.findViewById<Button>(ImageLoader.getViewId(activity, "btn_account_close"))!!.setOnClickListener { onCloseClick(this, it) }
    }

    private fun onRecoveryClick(it: View?) {
        Stardust_SDK.chargeRecovery()
    }

    /**
     * Builds a confirmation dialog that ignores outside touches. OK runs the logout-with-true
     * flow, and Cancel only dismisses.
     */
    private fun showDeleteDialog() {
        val deleteDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        deleteDialog.setCanceledOnTouchOutside(false)
        val deleteDialogView = LayoutInflater.from(activity)
            .inflate(ImageLoader.getLayoutId(activity, "stardust_res_yingxiongmaoxiantuan_account_del_tip"), null)
        // The cast throws if the lookup returns null or a view that is not a Button.
        val deleteOkButton = ViewLookup.findView(activity, ImageLoader, activity, "btn_del_ok", deleteDialogView) as Button
        val cancelButton = ViewLookup.findView(activity, ImageLoader, activity, "btn_del_cancel", deleteDialogView) as Button
        deleteOkButton.setOnClickListener {
            onDeleteConfirmClick(deleteDialog, this, it)
        }
        cancelButton.setOnClickListener {
            dismissDeleteDialog(deleteDialog, it)
        }
        deleteDialog.setView(deleteDialogView)
        // The finishing check happens now, before posting; the show itself is deferred through
        // ExecutorDispatcher.
        if (!activity.isFinishing) {
            ExecutorDispatcher.postOnMain {
                displayDeleteDialog(deleteDialog)
            }
        }
    }

    private fun dismissDeleteDialog(deleteDialog: AlertDialog, it: View?) {
        deleteDialog.dismiss()
    }

    /**
     * The window's background and size are adjusted only after show(), once the dialog window has
     * been set up.
     */
    private fun displayDeleteDialog(deleteDialog: AlertDialog) {
        deleteDialog.show()
        val window: Window? = deleteDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun onDeleteConfirmClick(
        dialog: AlertDialog,
        a: AccountSettingsActivity,
        it: View?
    ) {
        // The SDK callback delivers a status code, a message shown to the user, and an extra value
        // that is not used here.
        Stardust_SDK.logout(true) { i, msg, o ->
            onDeleteResult(dialog, a, i, msg, o)
        }
    }

    private fun onDeleteResult(
        dialog: AlertDialog,
        a: AccountSettingsActivity,
        i: Int,
        msg: String,
        o: Any?
    ) {
        // Only 1 is success. It dismisses the dialog, toasts, broadcasts "logout" and then
        // finishes. Any other code only toasts, leaving the dialog open for a retry or cancel.
        when (i) {
            1 -> {
                dialog.dismiss()
                Toast.makeText(a.activity, msg, Toast.LENGTH_SHORT).show()
                ApiUrls.activeCallback.value?.invoke("logout", null)
                a.invokeFinish()
            }

            else -> {
                Toast.makeText(a.activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onDeleteAccountClick(a: AccountSettingsActivity, it: View?) {
        a.showDeleteDialog()
    }

    private fun onCloseClick(a: AccountSettingsActivity, it: View?) {
        a.invokeFinish()
    }

    /**
     * Builds the bind dialog with one toggle row per login type that is both known and enabled in
     * the config.
     */
    private fun showBindDialog() {
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCanceledOnTouchOutside(false)
        val dialogView = LayoutInflater.from(activity)
            .inflate(ImageLoader.getLayoutId(activity, "stardust_res_yingxiongmaoxiantuan_account_bind_dialog"), null)
        val linkedList = Stardust_SDK.getLinkedList()
        val closeButton = ViewLookup.findView(activity, ImageLoader, activity, "btn_bind_close", dialogView) as Button
        closeButton.setOnClickListener {
            dismissDialog(dialog, it)
        }
        val supportedTypes = ApiUrls.config.getLoginTypes()
        // Keeps config order out of it: the candidates are always checked in "gg", "fb" order.
        // mapNotNull drops keys the config lacks or that fromKey cannot map. For example, a config
        // supporting only "fb" shows only the fb row.
        val knowLoginTypes = listOf("gg", "fb").mapNotNull {
            if (supportedTypes.contains(it)) LoginType.parse(it) else null
        }
        knowLoginTypes.forEach { type ->
            val bindRel = dialogView.findViewById<RelativeLayout>(ImageLoader.getViewId(activity, "rel_bind_bind_view_$type"))!!
            val bindButton = dialogView.findViewById<Button>(ImageLoader.getViewId(activity, "btn_bind_bind_state_$type"))!!
            bindRel.visibility = View.VISIBLE
            // A mutable box shared between this row's click listener and the later SDK callbacks;
            // true means the type is currently linked.
            val flag = Ref.BooleanRef()
            // The initial state comes from whether the SDK's linked list holds the type's name.
            if (linkedList.contains(type.name)) {
                flag.element = true
                bindButton.text = "Unbind"
            } else {
                bindButton.text = "Bind"
            }
            bindButton.setOnClickListener {
                onBindToggleClick(flag, this, type, bindButton, it)
            }
        }
        dialog.setView(dialogView)
        if (!activity.isFinishing) {
            ExecutorDispatcher.postOnMain {
                showDialog(dialog)
            }
        }
    }

    private fun bindMessage(
        type: LoginType,
        isSuccess: Int
    ) = "bindThirdParty, type: ${type.name}, isSuccess: $isSuccess }"

    /**
     * The callback is invoked only on success; on failure onBindResult toasts instead, so the flag
     * and button text stay unchanged.
     */
    private fun linkThirdParty(type: LoginType, function: (Boolean) -> Unit) {
        Stardust_SDK.link(type.name) { i, msg, o -> onBindResult(function, this, type, i, msg, o) }
    }

    private fun onBindResult(
        function: (Boolean) -> Unit,
        a: AccountSettingsActivity,
        type: LoginType,
        i: Int,
        msg: String,
        o: Any?
    ) {
        GlobalLogger.log {
            bindMessage(type, i)
        }
        when (i) {
            1 -> {
                function(true)
            }
            else -> {
                Toast.makeText(a.activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun unbindMessage(
        type: LoginType,
        isSuccess: Int
    ) = "unBindThirdParty, type: ${type.name}, isSuccess: $isSuccess }"

    private fun unlinkThirdParty(type: LoginType, function: (Boolean) -> Unit) {
        Stardust_SDK.unlink(type.name) { i, msg, o -> onUnbindResult(function, this, type, i, msg, o) }
    }

    private fun onUnbindResult(
        function: (Boolean) -> Unit,
        a: AccountSettingsActivity,
        type: LoginType,
        i: Int,
        msg: String,
        o: Any?
    ) {
        GlobalLogger.log {
            unbindMessage(type, i)
        }
        when (i) {
            1 -> {
                function(true)
            }
            else -> {
                Toast.makeText(a.activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Example: a linked row has flag true and shows "Unbind". Clicking it unlinks, and on success
     * sets the flag to false and the text to "Bind". Clicking again links, and on success sets the
     * flag back to true.
     */
    private fun onBindToggleClick(
        flag: Ref.BooleanRef,
        a: AccountSettingsActivity,
        type: LoginType,
        bindButton: Button,
        it: View?
    ) {
        if (flag.element) {
            //unbind
            a.unlinkThirdParty(type) {
                updateBindButton(flag, bindButton, it)
            }
        } else {
            //bind
            a.linkThirdParty(type) {
                updateUnbindButton(flag, bindButton, it)
            }
        }
    }

    /**
     * A false argument leaves both the flag and the text as they were.
     */
    private fun updateBindButton(
        flag: Ref.BooleanRef,
        bindButton: Button,
        it: Boolean
    ) {
        if (it) {
            flag.element = false
            bindButton.text = "Bind"
        }
    }

    private fun updateUnbindButton(
        flag: Ref.BooleanRef,
        bindButton: Button,
        isSuccess: Boolean
    ) {
        if (isSuccess) {
            flag.element = true
            bindButton.text = "UnBind"
        }
    }

    private fun showDialog(dialog: AlertDialog) {
        dialog.show()
        val window: Window? = dialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun dismissDialog(dialog: AlertDialog, it: View?) {
        dialog.dismiss()
    }

    /**
     * This logout takes no argument. On success it finishes before broadcasting "logout", the
     * reverse of the delete path's order.
     */
    private fun onLogoutClick(a: AccountSettingsActivity, it: View?) {
        Stardust_SDK.logout { i, msg, o -> onLogoutResult(a, i, msg, o) }
    }

    private fun onLogoutResult(a: AccountSettingsActivity, i: Int, msg: String, o: Any?) {
        when (i) {
            1 -> {
                a.invokeFinish()
                ApiUrls.activeCallback.value?.invoke("logout", null)
            }

            else -> {
                Toast.makeText(a.activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
