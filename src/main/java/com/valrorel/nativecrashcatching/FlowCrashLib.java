/*
 * Exposes the crash SDK through IFlowCrashLibStatus as one shared instance, forwarding each call
 * unchanged to CrashCatchingSDK.getInstance(). Only init and doErrStackUpload catch Throwable.
 * Failures there are printed and the caller continues, while errors from the other forwards
 * propagate.
 */
package com.valrorel.nativecrashcatching;

import android.content.Context;

import com.valrorel.nativecrashcatching.capi.CCallback;
import com.valrorel.nativecrashcatching.capi.ICCallback;
import com.valrorel.nativecrashcatching.capi.IFlowCrashLibStatus;
import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.manager.CrashCatchingSDK;
import com.valrorel.nativecrashcatching.utils.LogUtil;

public class FlowCrashLib implements IFlowCrashLibStatus {

    private static final String TAG = "[FlowCrashLib]:";

    /**
     * Created when the class loads, so the public field and getInstance always hand out the same
     * non-null object.
     */
    public static final FlowCrashLib instance = new FlowCrashLib();

    public static FlowCrashLib getInstance() {
        return instance;
    }

    @Override
    public void delErrStack(String appId) {
        CrashCatchingSDK.getInstance().delErrStack(appId);
    }

    @Override
    public void doErrStackUpload(String appId, CCallback callback) {
        try {
            CrashCatchingSDK.getInstance().doErrStackUpload(appId, callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getErrStack(String appId, ICCallback callback) {
        CrashCatchingSDK.getInstance().getErrStack(appId, callback);
    }

    @Override
    public void init(Context context, CrashInitData data, CCallback callback) {
        // A failed SDK setup is printed and logged rather than thrown, so the host app keeps
        // running even when setup did not complete.
        try {
            CrashCatchingSDK.getInstance().init(context, data, callback);
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "init fail");
        }
    }

    @Override
    public void setAdid(String adid) {
        CrashCatchingSDK.getInstance().setAdid(adid);
    }

    @Override
    public void setAndid(String andid) {
        CrashCatchingSDK.getInstance().setAndid(andid);
    }

    @Override
    public void setDid(String did) {
        CrashCatchingSDK.getInstance().setDid(did);
    }
}
