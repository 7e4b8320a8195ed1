/*
 * Forwards every broadcast it receives to refreshConnectivityView on the held
 * ConnectivityActivity, ignoring the intent's action and extras.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityViewRefreshReceiver extends BroadcastReceiver {
    final ConnectivityActivity activity;

    ConnectivityViewRefreshReceiver(ConnectivityActivity activityInstance) {
        super();
        activity = activityInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshConnectivityView();
    }
}
