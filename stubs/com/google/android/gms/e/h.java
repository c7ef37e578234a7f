package com.google.android.gms.e;

/**
 * Stand-in for the Play-services task completion listener (not served by any registry): g, the
 * decompiled success wrapper, implements it and is called with the finished task.
 */
interface h<TResult> {
    void a(d<TResult> task);
}
