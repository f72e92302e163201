/*
 * Declares nine static native methods taking one int each; the static block loads their native
 * library on class initialization, so a load failure makes every method unusable.
 */
package com.belvolia;

public class NativeBridge {
    static {
        System.loadLibrary("GlKedIFl");
    }

    public static native void classes2ab0(int param);
    public static native void classes3ab0(int param);
    public static native void classes4ab0(int param);
    public static native void classes5ab0(int param);
    public static native void classes6ab0(int param);
    public static native void classes7ab0(int param);
    public static native void classes8ab0(int param);
    public static native void classes9ab0(int param);
    public static native void classesab0(int param);
}
