/*
 * Loads the flow_crash_log native library once, when the class initializes, and wraps its native
 * entry points in static methods. init hands cachePath and appId to native code only when isLoadSo
 * accepts the device ABIs. Every native call sits in a catch for Throwable, so a missing library
 * or function is logged instead of thrown.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.os.Build;

import com.valrorel.nativecrashcatching.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class CrashCatching {

    private static final String TAG = "[CrashCatching]:";

    static {
        LogUtil.d(TAG + "start load native lib");
        try {
            System.loadLibrary("flow_crash_log");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "can not find lib");
        }
    }

    /**
     * Private constructor on an abstract class: nothing can instantiate it, so only the static
     * methods are used.
     */
    private CrashCatching() {
    }

    public static void die() {
        LogUtil.d(TAG + "test die");
        try {
            dieNative();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "can not find die function");
        }
    }

    private native static void dieNative();

    /**
     * Only writes the message to the debug log; it stores nothing.
     */
    public static void getErrorMsg(String msg) {
        LogUtil.d(TAG + "ErrorMsg:" + msg);
    }

    public static void init(String cachePath, String appId) {
        LogUtil.d(TAG + "native lib start init");
        try {
            if (isLoadSo()) {
                initNative(cachePath, appId);
            } else {
                LogUtil.d(TAG + "当前abi跟系统abi不匹配");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "can not find init function");
        }
    }

    /**
     * 初始化C堆栈崩溃捕获
     */
    private native static void initNative(String cachePath, String appId);

    /**
     * Accepts when the primary supported ABI and Build.CPU_ABI belong to the same family; for
     * example arm64-v8a with armeabi-v7a gives true, while x86_64 with arm64-v8a gives false.
     */
    public static boolean isLoadSo() {
        String cabi = Build.CPU_ABI;
        String sabi = Build.SUPPORTED_ABIS[0];
        LogUtil.d("phone abi: " + sabi);
        LogUtil.d("load abi: " + cabi);
        boolean abiMatches = false;
        List<String> sARMA = new ArrayList<>();
        sARMA.add("arm64-v8a");
        sARMA.add("armeabi");
        sARMA.add("armeabi-v7a");
        if (sARMA.contains(sabi) && sARMA.contains(cabi)) {
            abiMatches = true;
        } else {
            List<String> sX86A = new ArrayList<>();
            sX86A.add("x86");
            sX86A.add("x86_64");
            if (sX86A.contains(sabi) && sX86A.contains(cabi)) {
                abiMatches = true;
            }
        }
        return abiMatches;
    }

}
