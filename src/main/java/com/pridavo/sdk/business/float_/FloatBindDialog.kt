/*
 * Shows a dialog that lists third-party account types with one toggle button each, letting the
 * user link or unlink each account through Stardust_SDK.link and Stardust_SDK.unlink. Each row's
 * state starts from whether Stardust_SDK.getLinkedList() contains the type name. That state lives
 * in a Ref.BooleanRef shared by the click handler and the result callbacks. A click sends the
 * request that matches the current state. Only a result code of 1 flips the flag and restyles the
 * button; any other code shows the returned message in a toast and leaves the row unchanged.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.helper.ImageLoader
import kotlin.jvm.internal.Ref

/**
 * 第三方账号绑定弹窗
 */
class FloatBindDialog {

    companion object {
        /**
         * Builds log text such as "bindThirdParty type=X,ret=1" for a successful link of a type
         * named X.
         */
        private fun bindMessage(type: LoginType, code: Int): String {
            return "bindThirdParty type=${type.name},ret=$code"
        }

        private fun unbindMessage(type: LoginType, code: Int): String {
            return "unBindThirdParty type=${type.name},ret=$code"
        }

        private fun onBindResult(
            fn: (res: Boolean) -> Unit,
            type: LoginType,
            code: Int,
            msg: String,
            data: Any?
        ) {
            GlobalLogger.log { bindMessage(type, code) }
            // fn is only ever called with true. Failures end at the toast and never reach the
            // button-state helpers.
            if (code == 1) {
                fn(true)
            } else {
                Toast.makeText(AdContext.activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }

        private fun onUnbindResult(
            fn: (res: Boolean) -> Unit,
            type: LoginType,
            code: Int,
            msg: String,
            data: Any?
        ) {
            GlobalLogger.log { unbindMessage(type, code) }
            if (code == 1) {
                fn(true)
            } else {
                Toast.makeText(AdContext.activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Runs after a successful unlink. It marks the row as unlinked and switches it to the red
         * background and the "bind" text, so the next click links again.
         */
        private fun bindButtonState(isBind: Ref.BooleanRef, btn: Button, ret: Boolean) {
            if (!ret) return
            isBind.element = false
            btn.setBackgroundResource(
                ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_float_btn_red")
            )
            btn.setText(ImageLoader.getStringId(AdContext.activity!!, "stardust_res_text_ui_float_bind_bind"))
        }

        /**
         * Runs after a successful link. It marks the row as linked and switches it to the gray
         * background and the "bound" text, so the next click unlinks.
         */
        private fun unbindButtonState(isBind: Ref.BooleanRef, btn: Button, ret: Boolean) {
            if (!ret) return
            isBind.element = true
            btn.setBackgroundResource(
                ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_float_btn_gray")
            )
            btn.setText(ImageLoader.getStringId(AdContext.activity!!, "stardust_res_text_ui_float_bind_bound"))
        }

        private fun onBindClick(
            isBind: Ref.BooleanRef,
            bindDialog: FloatBindDialog,
            type: LoginType,
            btn: Button, v: View?
        ) {
            // A true isBind means the type is currently linked, so the click unlinks it; otherwise
            // the click links it. The flag stays unchanged until a successful result arrives.
            if (isBind.element) {
                bindDialog.unbindThirdParty(type) { res ->
                    bindButtonState(isBind, btn, res)
                }
            } else {
                bindDialog.bindThirdParty(type) { res ->
                    unbindButtonState(isBind, btn, res)
                }
            }
        }

        private fun dismissDialog(dialog: AlertDialog, v: View?) {
            dialog.dismiss()
        }
    }

    private fun bindThirdParty(type: LoginType, fn: (res: Boolean) -> Unit) {
        Stardust_SDK.link(type.name) { code, msg, data -> onBindResult(fn,type, code, msg, data) }
    }

    private fun unbindThirdParty(type: LoginType, fn: (res: Boolean) -> Unit) {
        Stardust_SDK.unlink(type.name) { code, msg, data -> onUnbindResult(fn,type, code, msg, data) }
    }

    fun showBindDialog(bindList: List<LoginType>) {
        val builder = AlertDialog.Builder(
            AdContext.activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val contentView = LayoutInflater.from(AdContext.activity).inflate(
            ImageLoader.getLayoutId(AdContext.activity!!, "stardust_res_float_bind_view_layout"), null
        )
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(contentView)
        dialog.show()

        // Each findViewById result is forced with !!, so a layout missing one of these ids throws
        // NullPointerException while the dialog is being filled in.
        val btnClose = contentView.findViewById<Button>(
            ImageLoader.getViewId(AdContext.activity!!, "btn_float_bind_close")
        )!!
        btnClose.setOnClickListener { v -> dismissDialog(dialog, v) }

        // The linked list is read once when the dialog opens. Later changes are tracked only
        // through each row's own flag.
        val linkedList = Stardust_SDK.getLinkedList()

        //显示账号列表
        for (type in bindList) {
            // Row and button ids are built from the type name: a type named X uses
            // "rel_float_bind_item_X" and "btn_float_bind_item_X_btn". Only rows for types in
            // bindList are made visible here.
            val itemBind = contentView.findViewById<RelativeLayout>(
                ImageLoader.getViewId(AdContext.activity!!, "rel_float_bind_item_${type.name}")
            )!!
            itemBind.visibility = View.VISIBLE

            val bindBtn =
                contentView.findViewById<Button>(
                    ImageLoader.getViewId(AdContext.activity!!, "btn_float_bind_item_${type.name}_btn")
                )!!

            // One flag per row, boxed so that the click listener and the asynchronous result
            // callbacks all read and update the same value.
            val isBind = Ref.BooleanRef()

            isBind.element = linkedList.contains(type.name)

            // Applies the same gray/"bound" or red/"bind" styling as the two state helpers, chosen
            // from the initial linked state.
            if (isBind.element) {
                bindBtn.setBackgroundResource(
                    ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_float_btn_gray")
                )
                bindBtn.setText(ImageLoader.getStringId(AdContext.activity!!, "stardust_res_text_ui_float_bind_bound"))
            } else {
                bindBtn.setBackgroundResource(
                    ImageLoader.getDrawableId(AdContext.activity!!, "stardust_res_float_btn_red")
                )
                bindBtn.setText(ImageLoader.getStringId(AdContext.activity!!, "stardust_res_text_ui_float_bind_bind"))
            }
            // Passing this lets the companion helper call the private bindThirdParty and
            // unbindThirdParty on this instance.
            bindBtn.setOnClickListener { v -> onBindClick(isBind, this, type, bindBtn, v) }
        }

        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
            dialogWindow.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
