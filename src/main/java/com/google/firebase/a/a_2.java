/*
 * Final class storing a dg delegate, which is first passed to c.a; its three nested classes are
 * empty.
 */
package com.google.firebase.a;

import com.google.android.gms.d.dg;

public final class a_2 {
    private final dg a;

    public static class a_3 {
    }

    public static class b_2 {
    }

    public static class c {
    }

    public a_2(dg delegate) {
        com.google.android.gms.common.internal.c.a(delegate);
        this.a = delegate;
    }
}
