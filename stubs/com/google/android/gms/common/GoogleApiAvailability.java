/*
 * Stand-in for Google Play services' GoogleApiAvailability (not served here). It stands for the
 * device's Play services program being present and current: availability answers
 * ConnectionResult.SUCCESS, and no status is one a user could resolve.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; Play services checks the device and may answer otherwise.
        return ConnectionResult.SUCCESS;
    }

    /** The program is present and current, so there is nothing for the user to fix. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Null for SUCCESS (nothing to tell); otherwise a plain dialog naming the status, which the
     * caller shows.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // Ignores requestCode, which Play services' dialog uses when starting a fix.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
