/*
 * Singleton front end that validates the init data, fills a missing package name, OS version and
 * device name, then starts Java crash catching followed by native crash catching under the app's
 * external files path. Results go to the callback as code 1 on success or code 0 with a message on
 * failure. The stored init data becomes visible through getInitData, and accepts the did, andid,
 * adid and ch setters, only after a successful init. Crash reads and deletions are passed per
 * appId to the Java and native catchers.
 */
package com.valrorel.nativecrashcatching.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valrorel.nativecrashcatching.capi.CCallback;
import com.valrorel.nativecrashcatching.capi.ICCallback;
import com.valrorel.nativecrashcatching.capi.IFlowCrashLibStatus;
import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching;
import com.valrorel.nativecrashcatching.flowcrash.NativeCrashCatching;
import com.valrorel.nativecrashcatching.utils.ApkInfoUtils;
import com.valrorel.nativecrashcatching.utils.DevicesUtils;
import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.util.ArrayList;

/**
 * sdk逻辑处理单元
 */
public class CrashCatchingSDK implements IFlowCrashLibStatus {

    private static final String TAG= "[CrashCatchingSDK]:";
    private final static CrashCatchingSDK instance= new CrashCatchingSDK ();
    private Context initContext;

    public static CrashCatchingSDK getInstance ()
    {
        return instance;
    }
    /**
     * Static while isInit is per instance; both are set together only at the end of a successful
     * init.
     */
    private static CrashInitData initData= null;
    private boolean isInit= false;
    public CrashInitData getInitData ()
    {
        // Returns null until init has completed without throwing, even though the data object was
        // handed in earlier.
        if(isInit){
            return initData;
        }
        return null;
    }
    @Override
    public void init (Context activity, CrashInitData data, CCallback mCallback)
    {
        if(activity==null){
            LogUtil.d (TAG+"activity is Empty");
            mCallback.onFinished (0,"初始化失败");
            return;
        }
        // initContext is claimed after the field checks below, so a call that fails on an empty
        // appId, bis or doMain can be retried.
        if(initContext!=null){
            LogUtil.d (TAG+"请勿重复初始化");
            mCallback.onFinished (0,"请勿重复初始化");
            return;
        }
        if(TextUtils.isEmpty (data.getAppId ())){
            LogUtil.d (TAG+"appId is Empty");
            mCallback.onFinished (0,"初始化失败:appId is Empty");
            return;
        }
        String appId= data.getAppId ();
        if(TextUtils.isEmpty (data.getBis ())){
            LogUtil.d (TAG+"bis is Empty");
            mCallback.onFinished (0,"初始化失败:bis is Empty");
            return;
        }
        if(TextUtils.isEmpty (data.getDoMain ())){
            LogUtil.d (TAG+"doMain is Empty");
            mCallback.onFinished (0,"初始化失败:doMain is Empty");
            return;
        }
        // From here on a second call is refused as a duplicate, including when a step in the try
        // below throws and isInit stays false.
        initContext= activity;
        LogUtil.d (TAG+"abi is :"+ Build.CPU_ABI);
        try {
            // Fields the caller left empty are filled from the device; values the caller supplied
            // are kept.
            if(TextUtils.isEmpty (data.getPname ()))
                data.setPname (ApkInfoUtils.getApkPackageName (activity));
            if(TextUtils.isEmpty (data.getOsv ()))
                data.setOsv (""+ApkInfoUtils.getAndroidSDKInt ());
            if(TextUtils.isEmpty (data.getDn ()))
                data.setDn (DevicesUtils.getInstance (activity).getDeviceName ());
            // Java catching is set up before native catching; if either throws, initData is not
            // stored and the callback gets code 0.
            JavaCrashCatching.getInstance ().init (activity,appId);
            LogUtil.d (TAG+"appPath:"+ SDCardUtil.getInstance ().getAppPath (activity));
            NativeCrashCatching.getInstance ().init (activity, SDCardUtil.getInstance ().getAppPath (activity),appId);
            initData= data;
            isInit= true;
            mCallback.onFinished (1,"初始化成功");
        }catch (Throwable e){
            LogUtil.d (TAG+"Init;\n" + Log.getStackTraceString(e));
            mCallback.onFinished (0,"初始化失败:未知原因");
        }
        return;
    }

    @Override
    public void delErrStack (String appID)
    {
        try {
            // Both deletions share one try, so if the Java deletion throws, the native files for
            // this appID are not deleted.
            JavaCrashCatching.getInstance ().delJavaCrashFile (appID);
            NativeCrashCatching.getInstance ().delNativeCrashFile (appID);
        }catch (Throwable e){
            LogUtil.d (e.getMessage ());
        }
    }

    @Override
    public void doErrStackUpload (String appID,CCallback mCallback)
    {

    }

    @Override
    public void getErrStack (String appID, ICCallback mCallback)
    {
        // isInit and initData are set together, so in practice this refuses every call made before
        // a successful init.
        if(!isInit&&initData==null) {
            LogUtil.d (TAG + "is not init");
            mCallback.onFinished (0, null,null);
            return ;
        }
        if(TextUtils.isEmpty (appID)){
            LogUtil.d (TAG+"appId is Empty");
            mCallback.onFinished (0,null,null);
            return ;
        }
        try {
            ArrayList<String> javaStrs= JavaCrashCatching.getInstance ().getJavaCrashArray (appID);
            ArrayList<String> nativeStrs= NativeCrashCatching.getInstance ().getNativeCrashArray (appID);
            // Each list is sent in its toString form, e.g. two entries a and b become "[a, b]" and
            // an empty list becomes "[]".
            mCallback.onFinished (1,javaStrs.toString (),nativeStrs.toString ());
        }catch (Throwable e){
            LogUtil.d (TAG+"doErrStackUpload,数据解析异常");
            mCallback.onFinished (0,null,null);
        }
    }

    @Override
    public void setDid (String did)
    {
        if(initData==null){
            LogUtil.d (TAG+"setDid not init");
            return;
        }
        // Changes the shared init data in place, so later readers of getInitData see the new did;
        // before init the value is dropped.
        initData.setDid (did);
    }
    @Override
    public void setAndid (String andid)
    {
        if(initData==null){
            LogUtil.d (TAG+"setAndid not init");
            return;
        }
        initData.setAndid (andid);
    }
    @Override
    public void setAdid (String adid)
    {
        if(initData==null){
            LogUtil.d (TAG+"setAdid not init");
            return;
        }
        initData.setAdid (adid);
    }
    public void setCh (String ch)
    {
        if(initData==null){
            LogUtil.d (TAG+"setCh not init");
            return;
        }
        initData.setCh (ch);
    }
}
