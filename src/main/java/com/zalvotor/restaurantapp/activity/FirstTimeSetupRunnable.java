/*
 * During first-time use at step 2, saves step 4 and the FirstTimeAnotherOrder flag, shows tutorial
 * screen 5 and reveals the empty-data layout.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

class FirstTimeSetupRunnable implements Runnable {

	final MainActivity activity;
	
	FirstTimeSetupRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		SharedPreferences prefs = activity.getSharedPreferences("LoginSharedPreferences", MainActivity.MODE_PRIVATE);
		Boolean firstTimeUse = prefs.getBoolean("FirstTimeUse", true);
		int firstTimeStep = prefs.getInt("FirstTimeStep", -1);
		
		// Missing preferences read as first-time use and step -1, which skips the block.
		if (firstTimeUse && firstTimeStep == 2) {
			prefs.edit().putInt("FirstTimeStep", 4).commit();
			prefs.edit().putBoolean("FirstTimeAnotherOrder", true).commit();
			activity.updateTutorial(false, 5);
			activity.emptyDataLayout.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
}
