/*
 * Sends a heartbeat for the main activity through Utils.doHeartbeat each time it runs.
 */
package com.zalvotor.restaurantapp.activity;

import com.zalvotor.restaurantapp.notify.Utils;

class RefreshRunnable implements Runnable {

	final MainActivity activity;
	
	RefreshRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {	
		Utils.doHeartbeat(activity);
	}
	
}
