/*
 * Static helpers giving the app's package name from a context and the device's Android API level.
 */
package com.valrorel.nativecrashcatching.utils;

import android.content.Context;
import android.os.Build;

public class ApkInfoUtils {

    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getAndroidSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
