/*
 * Drives the first-time tutorial from layout changes of the watched view, based on the order count
 * in the local database.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.SharedPreferences;
import android.view.View;

import com.zalvotor.restaurantapp.LocalDatabase;

class LayoutChangeListener implements View.OnLayoutChangeListener {

	final MainActivity activity;
	final SharedPreferences preferences;
	final LocalDatabase orderStore;
	/**
	 * Set once tutorial screen 3 has been shown for a single order. After that, any layout with a
	 * different count returns the tutorial to screen 1.
	 */
	Boolean stepShown;
	
	LayoutChangeListener(MainActivity activity, SharedPreferences 
			preferences, LocalDatabase orderStore) {
		this.activity = activity;
		this.preferences = preferences;
		this.orderStore = orderStore;
		this.stepShown = false;
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
		
		Boolean firstTimeUse = this.preferences.getBoolean("FirstTimeUse", true);
		
		if (firstTimeUse) {
			int newOrderCount = orderStore.getOrderCount();
			if (newOrderCount == 1) {
				activity.updateTutorial(false, 3);
				this.stepShown = true;
			} else if (this.stepShown) {
				activity.updateTutorial(false, 1);
				SharedPreferences settings = activity.getSharedPreferences("NbOrdersUnread" + String.valueOf(activity.userId),
						MainActivity.MODE_PRIVATE);
				// Clears this user's unread-order counters before the order list refresh is posted
				// to the UI thread.
				settings.edit().clear().commit();
				activity.runOnUiThread(new ShowMainRunnable(this));
			}
		}
		
	}
	
}
