/*
 * Abstract generic type: the two a(...) overloads take an Executor and a listener and return a d,
 * and a(), b() and c() return a boolean, a TResult and an Exception.
 */
package com.google.android.gms.e;

import java.util.concurrent.Executor;

public abstract class d<TResult> {
    public abstract d<TResult> a(Executor executor, com.google.android.gms.e.a_2 listener);

    public abstract d<TResult> a(Executor executor, com.google.android.gms.e.b_2<? super TResult> listener);

    public abstract boolean a();

    public abstract TResult b();

    public abstract Exception c();
}
