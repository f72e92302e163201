/*
 * Holds Google login settings and a screen-recording flag read from manifest metadata by
 * loadMetaData. The fields are volatile, so values written there are seen by other threads.
 * cachedValue is not set here.
 */
package com.pridavo.sdk.business

import android.os.Bundle
import com.pridavo.sdk.common.util.readMeta

object GoogleLoginConfig {
    @Volatile
    var recordingScreen = false


    @Volatile
    var cachedValue: String = ""

    @Volatile
    var webClientId: String = ""


    @Volatile
    var androidClientId: String = ""


    @Volatile
    var webLoginEnable: Boolean = false

    fun loadMetaData(metaData:Bundle){
        // A flag is on only for the exact string "1"; any other value leaves it false.
        recordingScreen= "1" == readMeta(metaData,"RECORDING_SCREEN")
        androidClientId= readMeta(metaData,"stardust_res_GOOGLE_ANDROID_CLIENT_ID")
        webClientId= readMeta(metaData,"stardust_res_GOOGLE_WEB_CLIENT_ID")
        webLoginEnable= readMeta(metaData,"stardust_res_GOOGLE_WEB_LOGIN_ENABLE") == "1"
    }
}
