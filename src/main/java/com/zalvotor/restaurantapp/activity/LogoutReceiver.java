/*
 * Logs the restaurant out through MainActivity when a broadcast arrives, but only if the shared
 * auto_logout flag is set.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Logs the restaurant out after the server ended its session
class LogoutReceiver extends BroadcastReceiver {

	final MainActivity activity;

	LogoutReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// MODE_MULTI_PROCESS makes the file reread, so a flag written by another process is seen.
		SharedPreferences settings = context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
		if (settings.getBoolean("auto_logout", false)) {
			activity.logOutRestaurant();
		}
	}
}
