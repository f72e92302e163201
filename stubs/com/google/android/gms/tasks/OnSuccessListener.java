// Stand-in for Play services tasks: the listener a Task calls with its result once it succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
