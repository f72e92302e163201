package com.valrorel.nativecrashcatching.capi;

/**
 * Stored crash records, each list in ArrayList.toString form; both are null when code is 0.
 */
public interface ICCallback {
    void onFinished(int code, String javaCrashes, String nativeCrashes);
}
