package com.google.android.gms.tasks;

/** Stand-in for Play services Tasks (not served here): called when a {@link Task} is finished. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
