/*
 * Clears the showRestaurantId flag set by LongClickFlagListener, running on the Timer's own
 * thread.
 */
package com.zalvotor.restaurantapp.activity;

import java.util.TimerTask;

class ResetFlagTask extends TimerTask {

	final LongClickFlagListener listener;
	
	ResetFlagTask(LongClickFlagListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		this.listener.activity.showRestaurantId = false;								
	}
}
