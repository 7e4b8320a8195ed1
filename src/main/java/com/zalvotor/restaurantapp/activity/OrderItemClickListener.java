/*
 * Opens the accept/reject screen for the tapped order. It saves the order id as current_order_id
 * in the given preferences, passes it as the orderid extra and plays a left slide transition.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.model.Order;

import java.util.HashMap;
import java.util.Map;

class OrderItemClickListener implements AdapterView.OnItemClickListener {

	final MainActivity activity;
	final SharedPreferences preferences;
	
	OrderItemClickListener(MainActivity activity, SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Order item = (Order) parent.getItemAtPosition(position);
		// Rows without an Order item are ignored.
		if (item != null) {
			Intent orderDetail = new Intent(parent.getContext(),
					AcceptRejectActivity.class);
			int orderId = item.getId();	
			// This map is used only in the log line below and is not sent with the intent.
			Map<String, String> params = new HashMap<String, String>();
			params.put("order_id", String.valueOf(orderId));
			params.put("user_id", String.valueOf(activity.userId));
			params.put("restaurant_id",
					String.valueOf(activity.restaurantId));
			Log.i(activity.screenName, "press Order " + params);
			// set order_id in sharedpreferences
			preferences.edit()
					.putInt("current_order_id", orderId)
					.commit();
			orderDetail.putExtra("orderid", orderId);
			activity.startActivity(orderDetail);
			// Called right after startActivity so the custom slide replaces the default
			// transition.
			activity.overridePendingTransition(R.anim.screen_next_to_left,
					R.anim.screen_current_to_left);
		}
		
	}
	
}
