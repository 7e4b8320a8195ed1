/*
 * On a broadcast carrying a new_email extra, saves that value as user_email in the login
 * preferences, opened with MODE_MULTI_PROCESS.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class NewEmailReceiver extends BroadcastReceiver {
	
	final MainActivity activity;
	
	NewEmailReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Main Activity New Email Receiver", "New Email");
		String myValue = intent.getExtras().getString("new_email");
		context.getSharedPreferences("LoginSharedPreferences", Context.MODE_MULTI_PROCESS).edit().putString("user_email", myValue).commit();
	}
}
