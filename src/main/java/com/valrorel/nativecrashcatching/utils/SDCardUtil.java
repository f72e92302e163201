/*
 * Reads, writes and deletes crash text files, resolving relative names under the app's external
 * files directory. The write, read and delete methods catch their own exceptions and print the
 * stack trace, so callers see only an empty string or false instead of an error.
 */
package com.valrorel.nativecrashcatching.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

/**
 * sdcard操作
 */
public class SDCardUtil {

    private static final String TAG="[SDCardUtil]:";
    private final static SDCardUtil instance= new SDCardUtil();

    public static SDCardUtil getInstance ()
    {
        return instance;
    }

    /**
     * 获取对应的实际的目录
     */
    public String getAppPath(Context context){
        return context.getExternalFilesDir ("").toString ();
    }

    /**
     * 从写入crash到文件
     */
    public void writerCrashContent(File filePath, String data, boolean isAppend)
    {
        // A missing file is only logged; FileWriter creates it, appending when isAppend is true
        // and truncating otherwise.
        if(!filePath.exists()){
            LogUtil.d (TAG+"writerCrashContent,file not exists");
        }
        try (FileWriter cSDCardWriter = new FileWriter (filePath, isAppend)) {
            cSDCardWriter.write (data);
        }catch (Throwable e){
            e.printStackTrace ();
        }
    }
    /**
     * 从sd中直接写入crash到文件
     */
    public void writerCrashContent(Context context, String fileName, String data, boolean isAppend)
    {
        try {
            // The name is joined to the external files path with a slash, so a name like
            // "crash/a.txt" needs its folder to exist already, or the write fails with only a
            // printed stack trace.
            File cSDCardFile = new File (getAppPath (context) + "/" + fileName);
            LogUtil.d (TAG + "writerVrashContent:" + getAppPath (context) + "/" + fileName);
            try (FileWriter cSDCardWriter = new FileWriter (cSDCardFile, isAppend)) {
                cSDCardWriter.write (data);
            }
        }catch (Throwable e){
            e.printStackTrace ();
        }
    }

    /**
     * 从Sd卡读取对应的文件内容
     */
    public String getCrashContent(File crashFile)
    {
        if(!crashFile.exists ()){
            LogUtil.d (TAG+"getSDCardCrashContent "+crashFile+" not exists");
            return "";
        }
        try (FileInputStream in = new FileInputStream (crashFile)) {

            // The buffer is sized from available() and filled with one read, then decoded as
            // UTF-8; a missing file or any error yields an empty string.
            int length = in.available ();

            byte[] buffer = new byte[length];
            in.read (buffer);

            return new String (buffer, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            e.printStackTrace ();
        }
       return "";
    }
    //删除SD中指定信息
    public boolean delCrashFile(File crashFile)
    {
        if(!crashFile.exists ()){
            LogUtil.d (TAG+"delSDCard,"+crashFile+" not exists");
            return false;
        }
        try {
            // A zero-length file is left in place and reported as false, the same result as a
            // missing file or a failed delete.
            if(crashFile.length ()!=0) {
                boolean isDelCrashFile = crashFile.delete ();
                LogUtil.d (TAG + "delSDCard,delType:" + isDelCrashFile);
                return isDelCrashFile;
            }
        }catch (Throwable e){
            e.printStackTrace ();
        }
        return false;
    }


}
