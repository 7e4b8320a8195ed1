/*
 * Stand-in for Google Play services' ConnectionResult (not served here): only the status code
 * the app compares against. The stand-in Play services program is present, so SUCCESS is the
 * only status it gives.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /** The status of a present, usable Play services program. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
