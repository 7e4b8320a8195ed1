/*
 * On any broadcast it is registered for, starts MainActivity from the held ConnectivityActivity
 * and finishes that activity, unless MainActivity.isResumed already reads true, in which case it
 * does nothing.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityRedirectReceiver extends BroadcastReceiver {
    final ConnectivityActivity activity;

    ConnectivityRedirectReceiver(ConnectivityActivity activityInstance) {
        super();
        activity = activityInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MainActivity.isResumed) {
            Intent mainIntent = new Intent(activity, MainActivity.class);
            activity.startActivity(mainIntent);
            activity.finish();
        }
    }
}
