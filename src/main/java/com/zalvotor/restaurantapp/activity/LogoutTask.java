/*
 * Closes the left drawer and deletes all locally stored orders and the user's unread-order
 * counters. It then refreshes the order list and shows the empty-data state.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.SharedPreferences;

import com.zalvotor.restaurantapp.Callback;
import com.zalvotor.restaurantapp.LocalDatabase;

class LogoutTask extends Callback {

	final MainActivity activity;
	
	LogoutTask(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void invoke(Object... params) {
		activity.drawerLayout.closeDrawer(activity.leftDrawer);
		
		// Clear local database
		LocalDatabase db = LocalDatabase.getInstance(activity);
		db.clearOrders();
		
		// Clear orders not read
		SharedPreferences settings = activity.getSharedPreferences("NbOrdersUnread" + String.valueOf(activity.userId),
				MainActivity.MODE_PRIVATE);
		// The preference file name includes the user id, so only this user's counters are cleared.
		settings.edit().clear().commit();
		
		// Refresh orders
		activity.refreshOrderList();					
		activity.showDataEmpty();
	}
	
}
