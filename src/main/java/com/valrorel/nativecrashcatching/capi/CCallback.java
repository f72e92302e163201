package com.valrorel.nativecrashcatching.capi;

/**
 * Result of init and upload: code 1 means success, 0 means failure.
 */
public interface CCallback {
    void onFinished(int code, String msg);
}
