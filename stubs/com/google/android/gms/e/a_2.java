package com.google.android.gms.e;

/**
 * Stand-in for the Play-services task failure listener (not served by any registry): d, the
 * decompiled task, takes one; it is called with the exception of a failed task.
 */
public interface a_2 {
    void a(Exception exception);
}
