/*
 * Caches the app's package name and version at init, then registers onScript as the engine
 * bridge's callback, while emitEvent sends named events to the script. onScript handles each
 * script call by reflection: it looks for a public static PlatformSDK method with that name that
 * takes either nothing or one JSONObject, invokes the first match, and logs a missing method or
 * any thrown exception. getRes needs AppActivity.instance to be set.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cocos.lib.JsbBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Events go to the script through the engine's bridge; the script's calls come back as a PlatformSDK
 * method name and a JSON string, which becomes a JSONObject for the methods that take one.
 */
public class JsJavaBridge {
    private static final String TAG = "JsJavaBridge";

    public static String version = "";
    public static int versionCode;
    public static String packageName = "";
    public static boolean isLogoutCB = true;

    public static void init(Activity activity) {
        packageName = activity.getPackageName();
        try {
            // Flags 0 asks only for basic package info; on NameNotFoundException, version stays
            // empty and versionCode stays 0.
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "package info: ", e);
        }
        JsbBridge.setCallback(JsJavaBridge::onScript);
    }

    public static void emitEvent(String event) {
        emitEvent(event, "");
    }

    public static void emitEvent(String event, String arg) {
        JsbBridge.sendToScript(event, arg);
    }

    /** A string resource of the app by name. */
    public static String getRes(String name) {
        Activity a = AppActivity.instance;
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    static void onScript(String method, String json) {
        try {
            // getMethods gives no fixed order, so when two overloads of one name both fit, either
            // may be invoked.
            for (Method m : PlatformSDK.class.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (!m.getName().equals(method) || !Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                if (p.length == 0) {
                    m.invoke(null);
                    return;
                }
                if (p.length == 1 && p[0] == JSONObject.class) {
                    // An empty string becomes an empty object; malformed JSON throws
                    // JSONException, which the general catch below logs.
                    m.invoke(null, new JSONObject(json.isEmpty() ? "{}" : json));
                    return;
                }
            }
            LogUtil.e(TAG, "no PlatformSDK." + method + " for the script");
        } catch (InvocationTargetException e) {
            // Unwraps the cause so the log shows the exception thrown inside PlatformSDK, not the
            // reflection wrapper.
            LogUtil.e(TAG, "PlatformSDK." + method + ": ", e.getCause());
        } catch (Exception e) {
            LogUtil.e(TAG, "PlatformSDK." + method + ": ", e);
        }
    }
}
