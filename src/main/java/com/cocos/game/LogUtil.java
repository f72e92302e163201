/*
 * Static wrappers over android.util.Log at info and error level, passing tag, message and
 * throwable through unchanged.
 */
package com.cocos.game;

import android.util.Log;

public class LogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
