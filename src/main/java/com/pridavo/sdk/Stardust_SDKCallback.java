/*
 * Lets Java code receive Kotlin three-argument callbacks (state, message, result) by overriding
 * handle instead of invoke.
 */
package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// 回调抽象类
public abstract class Stardust_SDKCallback<T> implements Function3<Integer, String, T, Unit>, ResultCallback<String, T> {
    public abstract void handle(int state, String msg, T obj);

    @Override
    public Unit invoke(Integer integer, String s, T t) {
        // Auto-unboxes the Integer state, so a null state throws NullPointerException.
        this.handle(integer, s, t);

        return null;
    }
}
