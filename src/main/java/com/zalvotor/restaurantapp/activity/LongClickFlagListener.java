/*
 * A long press sets the activity's showRestaurantId flag, and a Timer task clears it again after
 * 3000 milliseconds.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import java.util.Timer;

class LongClickFlagListener implements View.OnLongClickListener {
	
	final MainActivity activity;
	
	LongClickFlagListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onLongClick(View v) {
		activity.showRestaurantId = true;
		new Timer().schedule(new ResetFlagTask(this), 3000);
		
		return true;
	}
}
