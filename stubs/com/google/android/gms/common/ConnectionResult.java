package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services is not served by any
 * registry): the availability codes that GooglePlayServicesUtil answers.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
