/*
 * Refreshes the main activity's order list on each broadcast, without reading anything from the
 * intent.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles order changed async event
 */
class OrdersChangedReceiver extends BroadcastReceiver {
	
	final MainActivity activity;
	
	OrdersChangedReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {					
		activity.refreshOrderList();
	}
}
