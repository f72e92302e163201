package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Result callback of the SDK API: Java passes (int ret, String msg, T data) -> {...} lambdas, Kotlin
 * calls it as a function.
 */
public interface ResultCallback<M, D> extends Function3<Integer, M, D, Unit> {
    void handle(int ret, M msg, D data);

    @Override
    default Unit invoke(Integer ret, M msg, D data) {
        handle(ret, msg, data);
        return Unit.INSTANCE;
    }
}
