/*
 * Any broadcast this receiver gets makes the main activity refresh its order list, and the
 * intent's contents are ignored.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OrderUpdateReceiver extends BroadcastReceiver {
	
	final MainActivity activity;
	
	OrderUpdateReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {			
		activity.refreshOrderList();				
	}
	
}
