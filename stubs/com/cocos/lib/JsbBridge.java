// Stand-in for the Cocos engine's script bridge (plain engine stand-in: no script runs; events sent to it are printed and kept).
package com.cocos.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    /** Events sent to the script, each {name, arg}; tests read it while the app's threads add to it. */
    public static final List<String[]> sent = new CopyOnWriteArrayList<>();
    private static ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    /** Java to script. */
    public static void sendToScript(String arg0, String arg1) {
        sent.add(new String[]{arg0, arg1});
        System.out.println("event " + arg0 + (arg1 == null || arg1.isEmpty() ? "" : " " + arg1));
    }

    /** Script to Java: what the script's sendToNative(arg0, arg1) delivers. */
    public static void sendToNative(String arg0, String arg1) {
        callback.onScript(arg0, arg1);
    }
}
