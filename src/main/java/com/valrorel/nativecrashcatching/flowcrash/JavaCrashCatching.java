/*
 * Installs itself as the default uncaught-exception handler and keeps the previous one. On a crash
 * it shows a toast from a Looper thread, gathers Build fields, and appends a delimited record with
 * the stack trace and selected CrashInitData fields to java_<appId>.log through SDCardUtil. It
 * then finishes tracked activities and kills the process. The other methods read, split, overwrite
 * or delete that file with the Context stored by init, so init must run first.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.manager.CrashCatchingSDK;
import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JavaCrashCatching implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "[JavaCrashCatching]:";

    /**
     * Created eagerly, so getInstance always returns this one handler, whose state every caller
     * shares.
     */
    private static JavaCrashCatching INSTANCE = new JavaCrashCatching();

    /**
     * Set by init; the toast, the crash-file write and every file method below depend on it.
     */
    private Context mContext;

    /**
     * Names the file written at crash time, java_<appId>.log; the read, write and delete methods
     * take appId as a parameter instead, so callers must pass the same value to reach that file.
     */
    private String mAppId="";

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    //用来存放设备信息
    private Map<String, String> infos = new HashMap<>();

    //用来存放所有的Activity，方便退出时finish()
    private List<Activity> activityList = new ArrayList<>();

    /**
     * Formats the Time line of each record as year-month-day and 24-hour time in the default time
     * zone.
     */
    private DateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private boolean isCrash = false;


    /**
     * 收集设备信息
     */
    private void collectDeviceInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        //使用反射来收集设备信息.在Build类中包含各种设备信息,
        //例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        //返回 Field 对象的数组，这些对象反映此 Class 对象所表示的类或接口所声明的所有字段
        Field[] fields = Build.class.getDeclaredFields();
        // Static fields are read with get(null); a field whose value is null throws on toString
        // and lands in the catch, so infos holds only non-null values, and later calls overwrite
        // entries of the same name.
        for (Field field : fields) {
            try {
                //setAccessible(boolean flag)将此对象的 accessible 标志设置为指示的布尔值。
                // 值为 false 则指示反射的对象应该实施 Java 语言访问检查；值为 true 则指示反射的对象应该抑制 Java 语言访问检查。
                field.setAccessible(true);
                infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
        // The collected map only goes to the debug log; saveCrashInfo2File does not read it.
        LogUtil.d(TAG + infos.toString());
    }

    //获取CrashHandler实例
    public static JavaCrashCatching getInstance() {
        return INSTANCE;
    }

    /**
     * 自定义错误处理,收集错误信息,保存错误日志文件
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回 false
     */
    private boolean handleException(Throwable ex) {
        // A null throwable yields false, the only case in which uncaughtException may hand off to
        // the previous handler.
        if (ex == null) {
            return false;
        }
        // A Toast needs a thread with a Looper, so a new thread prepares one and loops; nothing
        // quits the loop, so the thread ends with the process.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
        //收集设备参数信息
        collectDeviceInfo(mContext);
        //保存日志文件
        saveCrashInfo2File(ex);
        return true;
    }

    private void initActivityListener(Context context) {
        // An Application tracks every activity through lifecycle callbacks. An Activity adds only
        // itself, with no callback to remove it. Any other Context tracks nothing, so
        // removeAllActivity then finishes nothing.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    LogUtil.d(TAG + "onActivityCreated:" + activity.getClass().toString());
                    // The list keeps each activity until it is destroyed or removeAllActivity runs.
                    activityList.add(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    LogUtil.d(TAG + "onActivityStarted:" + activity.getClass().toString());
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    LogUtil.d(TAG + "onActivityResumed:" + activity.getClass().toString());
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    LogUtil.d(TAG + "onActivityPaused:" + activity.getClass().toString());
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    LogUtil.d(TAG + "onActivityStopped:" + activity.getClass().toString());
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    LogUtil.d(TAG + "onActivitySaveInstanceState:" + activity.getClass().toString());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    LogUtil.d(TAG + "onActivityDestroyed:" + activity.getClass().toString());
                    // Dropping destroyed activities keeps removeAllActivity from finishing them
                    // again.
                    activityList.remove(activity);
                }
            });
        } else if (context instanceof Activity) {
            activityList.add((Activity) context);
        }
    }

    private void removeAllActivity() {
        try {
            LogUtil.d(TAG + "准备退出所有Activity");
            if (activityList != null && !activityList.isEmpty()) {
                Iterator<Activity> iter = activityList.iterator();
                while (iter.hasNext()) {
                    Activity activity = iter.next();

                    LogUtil.d(TAG + "开始退出所有Activity：" + activity.getClass().toString());
                    if (activity != null) {
                        activity.finish();
                        iter.remove();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "退出程序 关闭activity异常：" + Log.getStackTraceString(e));
        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     * @return 返回文件名称
     */
    private String saveCrashInfo2File(Throwable ex) {
        // Builds one record: a @#$--- header, a Time line, the stack trace, a @#-- line, an
        // optional JSON line, a --@# line and a ---@#$ footer; getJavaCrashArray later splits the
        // file on header and footer.
        StringBuffer sb = new StringBuffer();
        sb.append("@#$").append("---").append("\n");
        sb.append("Time:").append(timeformatter.format(new Date())).append("\n");
        sb.append(Log.getStackTraceString(ex));
        int len = sb.length();
        // delete(2800, len - 1) removes indexes 2800 through len - 2, so a 5000-character buffer
        // becomes 2801 characters: the first 2800 plus the last one.
        if (sb.length() > 2800) {
            sb.delete(2800, len - 1);
        }
        sb.append("\n").append("@#").append("--").append("\n");
        // The JSON line is added only when the SDK holds init data, and an exception while
        // building it drops just that line.
        CrashInitData mInitData = CrashCatchingSDK.getInstance().getInitData();
        if (mInitData != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appId", mInitData.getAppId());
                jsonObject.put("bis", mInitData.getBis());
                jsonObject.put("ch", mInitData.getCh());
                jsonObject.put("sdkv", mInitData.getSdkv());
                jsonObject.put("doMain", mInitData.getDoMain());
                sb.append(jsonObject.toString()).append("\n");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        sb.append("--").append("@#").append("\n");
        sb.append("---").append("@#$").append("\n");
        try {
            // For mAppId "a1" the name is java_a1.log; the name is returned on success, null if
            // the write throws.
            String fileName = "java" + "_" + mAppId  + ".log";
            SDCardUtil.getInstance().writerCrashContent(mContext,fileName,sb.toString(),true);
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context,String appId) {
        try {
            // Context and appId are stored before the handler is installed, and the previous
            // default handler is read before this object replaces it, so mDefaultHandler keeps the
            // earlier handler.
            mContext = context;
            mAppId = appId;
            //获取系统默认的UncaughtException处理器
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            //设置该CrashHandler为程序的默认处理器
            Thread.setDefaultUncaughtExceptionHandler(this);
            // Any Throwable during setup is printed and swallowed, so the handler can end up
            // installed without activity tracking.
            initActivityListener(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Because handleException returns true for every non-null throwable, the previous handler
        // runs only for a null one when such a handler exists; all other cases end the process
        // below.
        if (!handleException(ex) && mDefaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            LogUtil.d(TAG + "准备退出程序");
            // The one-second pause gives the toast thread time to show its message before
            // activities are finished.
            try {
                //睡眠一段时间(1秒钟)
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : "  , e);
                e.printStackTrace();
            }
            // 关闭注册过的activity
            removeAllActivity();

            android.os.Process.killProcess(android.os.Process.myPid());

            System.exit(0);
        }
    }


    /**
     * 删除sd卡中的日志
     *
     */
    public void delJavaCrashFile(String appId){
        String fileName = "java" + "_" + appId  + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(mContext)+"/"+fileName);
        boolean del = SDCardUtil.getInstance().delCrashFile(file);
        LogUtil.d("delJF:" + del);
    }

    public void sendCrashReport(){

    }

    /**
     * Unlike getJavaCrashArray this skips the existence check; only a thrown error becomes an
     * empty string.
     */
    public String getJavaCrashFileContent(String appId){
        String fileName = "java" + "_" + appId + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(mContext)+"/"+fileName);
        try {
            return SDCardUtil.getInstance().getCrashContent(file);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }

    public ArrayList<String> getJavaCrashArray(String appId){
        ArrayList<String> crashlist = new ArrayList<>();
        String fileName = "java" + "_" + appId + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(mContext)+"/"+fileName);
        if(!file.exists()){
            LogUtil.d(TAG + "javaCrashFile "+file+" not exits");
            return crashlist;
        }
        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(file);
            if(TextUtils.isEmpty(fileContent)){
                LogUtil.d(TAG + "getSDCardJavaCrashArray fileContent is Empty");
                return crashlist;
            }

            // The lazy pattern matches each block from a @#$--- line to the nearest ---@#$ line,
            // newlines included, so records A and B yield two strings with their delimiters, and a
            // record without its footer is not returned.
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

    public void writerJavaCrashContent(String appId,String content,boolean isAppend){
        String fileName = "java" + "_" + appId  + ".log";
        File file = new File(SDCardUtil.getInstance().getAppPath(mContext)+"/"+fileName);
        // A missing file is never created here; the content is dropped after a log line.
        if(!file.exists()){
            LogUtil.d(TAG + "writerJavaCrashToSDCard ,"+file+" is not exists");
            return;
        }
        try {
            SDCardUtil.getInstance().writerCrashContent(file,content,isAppend);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
