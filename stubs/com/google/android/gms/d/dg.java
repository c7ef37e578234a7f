package com.google.android.gms.d;

/**
 * Stand-in for the Play-services measurement delegate (not served by any registry) that the
 * decompiled analytics class com.google.firebase.a.a_2 wraps; nothing calls a member of it.
 */
public class dg {
}
