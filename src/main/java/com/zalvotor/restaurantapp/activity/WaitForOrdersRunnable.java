/*
 * Blocks its thread, polling the GotLatestOrders login preference every 500 ms until it is true,
 * then posts PostWaitRunnable to the UI thread.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.SharedPreferences;

class WaitForOrdersRunnable implements Runnable {

	final MainActivity activity;
	
	WaitForOrdersRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Boolean gotOrders = false;
		SharedPreferences prefs = activity.getSharedPreferences("LoginSharedPreferences", MainActivity.MODE_PRIVATE);
		
		while (!gotOrders) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt is only logged and the loop keeps polling.
				e.printStackTrace();
			}
			
			gotOrders = prefs.getBoolean("GotLatestOrders", false);
		}
		
		activity.runOnUiThread(new PostWaitRunnable(this));
	}
	
}
