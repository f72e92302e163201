/*
 * Builds device and memory descriptions as text: a shared instance gives the ABI, a readable
 * device name from manufacturer and model, and a RAM summary, while a static method reports the
 * app's heap figures.
 */
package com.valrorel.nativecrashcatching.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

public class DevicesUtils {

    private static DevicesUtils ourInstance = new DevicesUtils();



    private DevicesUtils ()
    {
    }

    /**
     * Upper-cases only the first character, e.g. "maker" becomes "Maker"; null or empty input
     * gives an empty string.
     */
    private String capitalize(String s) {

        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);

        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }

    }

    public static String getAppMemoryInfo ()
    {
        final Runtime runtime = Runtime.getRuntime();
        // Converts bytes to megabytes as floats, e.g. a maxMemory of 268435456 bytes gives 256.0;
        // the values are also printed to standard output.
        float m= (float) ((runtime.maxMemory() * 1.0)/(1024*1024));
        float t= (float) ((runtime.totalMemory() * 1.0)/(1024*1024));
        float f= (float) ((runtime.freeMemory() * 1.0)/(1024*1024));
        System.out.println ("maxMemory: "+m);
        System.out.println ("totalMemory: "+t);
        System.out.println ("freeMemory: "+f);
        return "\n最大分配内存："+m+"MB\n当前app分配内存："+t+"MB\n剩余内存："+f+"MB";
    }
    /**
     * The context is ignored; every call returns the same eagerly created instance.
     */
    public static DevicesUtils getInstance (Context context)
    {
        return ourInstance;
    }

    /**
     * 手机ram情况获取
     */
    private String getMemoryInfo(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Integer division drops the fraction here, while the Formatter strings after the line
        // break give a human-readable size.
        String available = "可用RAM:" + memoryInfo.availMem / 1024 / 1024 + "MB";
        String total = "总RAM:" + memoryInfo.totalMem / 1024 / 1024 + "MB";

        return available + "," + total + "\r\n" + Formatter.formatFileSize(activity, memoryInfo.availMem) + "," + Formatter.formatFileSize(activity, memoryInfo.totalMem);
    }
    public String getABI(){
        return Build.CPU_ABI;
    }
    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case sensitive: manufacturer "Maker" with model "Maker X1" gives "Maker
        // X1", while manufacturer "maker" with model "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
