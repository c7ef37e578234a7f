package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play-services precondition helper (not served by any registry): a(Object)
 * refuses a null reference and hands a present one back.
 */
public final class c {
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
