/*
 * Gates android.util.Log output behind one level: each method logs only when the current level is
 * at or below its own threshold.
 */
package com.valrorel.nativecrashcatching.utils;

import android.util.Log;

public class LogUtil
{
    /**
     * As an int this is negative (-255), so it is below every threshold and all four methods log;
     * disableLog sets 255, which is above them all.
     */
    private final static int LEVEL_ENABLE= 0xFFFFFF01;
    private final static int LEVEL_INFO= 0x00000000;

    private final static int LEVEL_DEBUG= 0x00000010;
    private final static int LEVEL_WARNING= 0x00000020;
    private final static int LEVEL_ERROR= 0x00000030;

    private final static int LEVEL_DISABLE= 0x000000FF;

    private  static int LOG_LEVEL = LEVEL_ENABLE;

    private final static String TAG="FLOW_CRASH_OS";
    public static void d(String msg){
        if(LOG_LEVEL<=LEVEL_DEBUG)
            Log.d(TAG,msg);
    }
    public static void w(String msg){
        if(LOG_LEVEL<=LEVEL_WARNING)
            Log.w(TAG,msg);
    }
    public static void e(String msg){
        if(LOG_LEVEL<=LEVEL_ERROR)
            Log.e(TAG,msg);
    }
    public static void i(String msg){
        if(LOG_LEVEL<=LEVEL_INFO)
            Log.i(TAG,msg);
    }
    public static void disableLog(){
        LOG_LEVEL = LEVEL_DISABLE;
    }
}
