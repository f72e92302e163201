/*
 * Manages the native crash log native_<appId>.log under SDCardUtil's app path and forwards setup
 * and the test call to CrashCatching. init stores the Context that every file method uses to build
 * that path, so they belong after it. Records are split with the same header and footer as the
 * Java log.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.content.Context;
import android.text.TextUtils;

import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeCrashCatching {

    private static final String TAG = "[NativeCrashCatching]:";

    private static NativeCrashCatching instance = new NativeCrashCatching();

    /**
     * Null until init runs; each file method passes it to getAppPath.
     */
    private Context context;

    public static NativeCrashCatching getInstance() {

        return instance;
    }

    public void delNativeCrashFile(String appId){
        String fileName = "native" + "_" + appId + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(context)+"/"+fileName);
        // The deletion result is only logged, so callers cannot tell whether the file existed.
        boolean del = SDCardUtil.getInstance().delCrashFile(file);
        LogUtil.d("delNF:" + del);
    }

    /**
     * Goes through CrashCatching.die, which logs a missing native function instead of throwing.
     */
    public void die() {
        CrashCatching.die();
    }

    public ArrayList<String> getNativeCrashArray(String appId){
        ArrayList<String> crashlist = new ArrayList<>();
        String fileName = "native" + "_" + appId + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(context)+"/"+fileName);
        if(!file.exists()){
            LogUtil.d(TAG + "nativeCrashFile "+file+" not exits");
            return crashlist;
        }
        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(file);
            if(TextUtils.isEmpty(fileContent)){
                LogUtil.d(TAG + "getSDCardNativeCrashArray  fileContent is Empty");
                return crashlist;
            }
            // Each lazy match runs from a @#$--- line to the nearest ---@#$ line, so every
            // complete record becomes one string and an unterminated one is dropped.
            Pattern pattern = Pattern.compile("@#\\$---\n[\\s\\S]*?---@#\\$\n");
            Matcher matcher = pattern.matcher(fileContent);
            while (matcher.find()){
                crashlist.add(matcher.group());
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return crashlist;
    }

    public String getNativeCrashFileContent(String appId){
        String fileName = "native" + "_" + appId + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(context)+"/"+fileName);
        // No existence check here; only a thrown error becomes an empty string.
        try {
            return SDCardUtil.getInstance().getCrashContent(file);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }

    public void init(Context context,String cachePath,String appId){
        // The context is kept before native setup, so file methods work even when CrashCatching
        // skips native init on an ABI mismatch.
        this.context = context;
        CrashCatching.init(cachePath,appId);
    }

    public void writerNativeCrashContent(String appId,String content,boolean isAppend){
        String fileName = "native" + "_" + appId + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(context)+"/"+fileName);
        // A missing file is never created here; the content is dropped after a log line.
        if(!file.exists()){
            LogUtil.d(TAG + "writerNativeCrashToSDCard ,"+file+" is not exists");
            return;
        }
        try {
            SDCardUtil.getInstance().writerCrashContent(file,content,isAppend);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
