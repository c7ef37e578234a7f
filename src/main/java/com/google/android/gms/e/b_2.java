/*
 * Single-method callback interface whose a(...) receives a value of type TResult.
 */
package com.google.android.gms.e;

public interface b_2<TResult> {
    void a(TResult tResult);
}
