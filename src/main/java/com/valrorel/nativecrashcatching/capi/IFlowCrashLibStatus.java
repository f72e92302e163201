/*
 * Declares the crash library's operations: init with a context and CrashInitData, deleting,
 * uploading or reading stored stacks per app id, and setting device identifiers, with results
 * through callbacks.
 */
package com.valrorel.nativecrashcatching.capi;

import android.content.Context;

import com.valrorel.nativecrashcatching.entity.CrashInitData;

public interface IFlowCrashLibStatus {
    void init(Context context, CrashInitData data, CCallback callback);

    void delErrStack(String appId);

    void doErrStackUpload(String appId, CCallback callback);

    void getErrStack(String appId, ICCallback callback);

    void setDid(String did);

    void setAndid(String andid);

    void setAdid(String adid);
}
