/*
 * Gathers helpers the SDK's business code calls: building a DeviceInfo, running UI actions such as
 * a loading dialog, toasts and image popups, storing request-code-to-handler mappings, and reading
 * settings such as the AdMob flag, the language and Play Store presence. Each Async method posts
 * its private worker to the main thread through ExecutorDispatcher. Most workers read
 * AdContext.activity with !! and throw when it is null. progressDialog is state shared by
 * showDialog and dismissDialog, which reach it through their main-thread wrappers.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.DeviceIds
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import com.pridavo.sdk.business.charge.ImagePopup
import com.pridavo.sdk.business.init.PopupRecords.ImageType
import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.helper.DeviceSettings
import com.pridavo.sdk.helper.ImageLoader
import com.pridavo.sdk.helper.NetworkStatus
import com.pridavo.sdk.helper.dialog.LoadingDialog
import kotlinx.atomicfu.atomic
import java.util.concurrent.ConcurrentHashMap

object SdkHelper {
    /**
     * Maps request codes to handler ids. They are concurrent maps, so callers on different threads
     * can put and remove safely, but ConcurrentHashMap rejects null keys and values despite the
     * nullable types.
     */
    val activityResultHandlers: ConcurrentHashMap<Int?, Int?> = ConcurrentHashMap<Int?, Int?>()
    val permissionResultHandlers: ConcurrentHashMap<Int?, Int?> = ConcurrentHashMap<Int?, Int?>()
    val supportHost: String
        get() = AppConfig.getSupportHost()


    /**
     * Sets screen size and network type, the two values createDeviceInfo leaves to a background
     * thread.
     */
    fun fillDeviceInfo(deviceInfo: DeviceInfo) {
        deviceInfo.ss = DeviceSettings.getScreenSize()
        deviceInfo.net = NetworkStatus.getNetworkType(AdContext.activity!!)
    }


    /**
     * Because the function is inline, fn may use non-local returns. Any Throwable is reported, an
     * event of the given type is sent, and the error is then swallowed.
     */
    inline fun runSafely(type: Int, fn: () -> Unit) {
        try {
            fn()
        } catch (e: Throwable) {
            SdkDiagnostics.reportException(e)
            sendEvent(type)
        }
    }

    fun createDeviceInfo(): DeviceInfo {
        // Every package version gets the suffix, so "1.2.3" becomes "1.2.3-r".
        val packageVersion = DeviceSettings.getPackageVersion() + "-r"
        val deviceInfo = DeviceInfo(
            DeviceIds.deviceId(),
            DeviceSettings.getOsVersion(),
            DeviceSettings.getDeviceName(),
            packageVersion
        )
        // ss and net are filled asynchronously, so the returned object may still hold null for
        // them. JSON built right away omits those keys.
        ExecutorDispatcher.executeOnPool { fillDeviceInfo(deviceInfo) }
        return deviceInfo
    }

    fun handleJson(jsonStr: String) {
        // The returned flag changes nothing, since no other handling follows either way.
        if (YingxiongmaoxiantuanBusiness.handleJsonMessage(jsonStr)) return
    }

    fun handleJsonAsync(jsonStr: String) {
        ExecutorDispatcher.runOnMainThread {
            handleJson(jsonStr)
        }
    }

    fun loadImage(imageUrl: String?, linkUrl: String?, imageType: ImageType) {
        // Both URLs are required; a missing one is reported as an exception and no load starts.
        if (imageUrl.isNullOrEmpty() || linkUrl.isNullOrEmpty()) {
            SdkDiagnostics.reportException(Exception("image or url is null, url=${linkUrl}, type=${imageType.typeName}"))

        } else {
            ImageLoader.loadImage(imageUrl) { bitmap ->
                sendImageCallback(linkUrl, imageType, bitmap)
            }

        }

    }

    private fun sendImageCallback(url: String?, type: ImageType, bitmap: Bitmap?) {
        // A null bitmap means nothing is shown and no callback is sent.
        if (bitmap != null) {
            ImagePopup().show(bitmap, url, type)
        }

    }


    /**
     * Null means the flag has not been read yet, and the first isAdmobEnabled call stores the
     * result. Threads that race may each read the metadata, but they store the same value.
     */
    val cachedAdmobEnable = atomic<Boolean?>(null)

    /**
     * Returns the cached flag if present. Otherwise the flag is true only when the AdmobEnable
     * metadata equals "1".
     */
    fun isAdmobEnabled(context: Context): Boolean {
        val cached = cachedAdmobEnable.value
        if (cached != null) return cached
        return (ImageLoader.readMetaData("AdmobEnable") == "1").also {
            cachedAdmobEnable.value = it
        }
    }

    fun putActivityResultHandler(requestCode: Int, handlerId: Int) {
        activityResultHandlers[requestCode] = handlerId
    }

    fun removeActivityResultHandler(requestCode: Int) {
        activityResultHandlers.remove(requestCode)
    }

    fun putPermissionResultHandler(requestCode: Int, handlerId: Int) {
        permissionResultHandlers[requestCode] = handlerId
    }

    /**
     * Uses the language code of the current activity's first locale. It falls back to "en" when
     * the activity or any step in the chain is null.
     */
    val language: String
        get() {
            val context: Context? = AdContext.activity
            return context?.resources?.configuration?.locales?.get(0)?.language ?: "en"
        }
    var progressDialog: LoadingDialog? = null

    fun showDialogAsync(msg: String? = null) {
        ExecutorDispatcher.runOnMainThread {
            showDialog(msg)
        }

    }

    /**
     * Returns early while the activity is finishing. A single dialog is reused: if it is already
     * showing, the message is replaced even with null, while a newly shown dialog keeps its
     * earlier message when msg is null.
     */
    private fun showDialog(msg:String?) {
        if (AdContext.activity!!.isFinishing) return
        if (progressDialog == null) {
            progressDialog = LoadingDialog()
        }
        if (progressDialog!!.isShowing) {
            progressDialog!!.setMessage(msg)
        } else {
            if (msg != null) {
                progressDialog!!.setMessage(msg)
            }
            progressDialog!!.show()
        }
    }

    fun toastAsync(txt: String) {
        ExecutorDispatcher.runOnMainThread {

            showToast(txt)
        }

    }

    private fun showToast(txt:String) {
        Toast.makeText(AdContext.activity!!, txt, Toast.LENGTH_SHORT).show()
    }

    fun getPrivacyUrl(): String? {
        return AppConfig.getPrivacyUrl()
    }

    fun getTermsUrl(): String? {
        return AppConfig.getTermsUrl()
    }

    /**
     * True only when some app handles ACTION_VIEW and the package com.android.vending is
     * installed. NameNotFoundException is taken to mean the package is not installed.
     */
    val isGooglePlayInstalled: Boolean
        get() {
            val activity = AdContext.activity!!
            val packageManager: PackageManager = activity.getPackageManager()
            val intent = Intent(Intent.ACTION_VIEW)
            if (intent.resolveActivity(packageManager) != null) {
                try {
                    packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES)
                    return true
                } catch (_: PackageManager.NameNotFoundException) {
                }
            }
            return false
        }

    fun dismissDialogAsync() {
        ExecutorDispatcher.runOnMainThread {
            dismissDialog()
        }

    }

    /**
     * Clearing the field makes the next showDialog create a fresh dialog.
     */
    private fun dismissDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }
}
