// Stand-in for Play services tasks: the listener a Task calls once it completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
