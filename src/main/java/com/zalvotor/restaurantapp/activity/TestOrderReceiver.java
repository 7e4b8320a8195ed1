/*
 * Acts only during first-time use at tutorial step 4. It records TestOrderMissed in the login
 * preferences and shows tutorial screen 5.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Marks the tutorial test order as missed
 */
class TestOrderReceiver extends BroadcastReceiver {
	
	final MainActivity activity;
	
	TestOrderReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = activity.getSharedPreferences("LoginSharedPreferences", MainActivity.MODE_PRIVATE);
		Boolean firstTimeUse = prefs.getBoolean("FirstTimeUse", true);
		int firstTimeStep = prefs.getInt("FirstTimeStep", -1);
		
		if (firstTimeUse && firstTimeStep == 4) {
			// Step 4 is written back unchanged, so a later broadcast at the same step repeats this
			// block.
			prefs.edit().putInt("FirstTimeStep", 4).commit();
			prefs.edit().putBoolean("TestOrderMissed", true).commit();
			activity.updateTutorial(false, 5);
		}
	}
	
}
