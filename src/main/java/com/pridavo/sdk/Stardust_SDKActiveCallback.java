/*
 * Lets Java code implement a Kotlin two-argument function by overriding handle(key, value).
 */
package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public abstract class Stardust_SDKActiveCallback<T> implements Function2<String, T, Unit> {
    public abstract void handle(String key, T variable);

    @Override
    public Unit invoke(String s, T t) {
       this.handle(s, t);
       // Returns null rather than Unit.INSTANCE.
       return null;
    }
}
