/*
 * Long-pressing the view this listener is attached to clears the stored app logs through LogStore.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import com.zalvotor.restaurantapp.LogStore;

class ActivityLongClickListener implements View.OnLongClickListener {

	final MainActivity activity;
	
	ActivityLongClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onLongClick(View v) {
		LogStore.clearLogs(activity);
		// Returning true consumes the long press.
		return true;
	}
}
