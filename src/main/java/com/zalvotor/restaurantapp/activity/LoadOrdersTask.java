/*
 * Loads orders through the main activity off the UI thread, then hands the list to the shared
 * order adapter on the UI thread.
 */
package com.zalvotor.restaurantapp.activity;

import android.os.AsyncTask;

import com.zalvotor.restaurantapp.model.Order;

import java.util.List;

class LoadOrdersTask extends AsyncTask<Void, Void, List<Order>> {

	final MainActivity activity;
	
	LoadOrdersTask(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected List<Order> doInBackground(Void... noparams) {
		return activity.loadOrders();
	}
	
	@Override
	protected void onPostExecute(List<Order> result) {
		super.onPostExecute(result);
		showOrders(result);
	}
	
	protected void showOrders(List<Order> orders_list) {		
		// The adapter is a static field of BaseActivity.
		BaseActivity.orderAdapter.setOrders(orders_list);		
	}
	
}
