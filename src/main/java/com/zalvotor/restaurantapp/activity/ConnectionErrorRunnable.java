/*
 * Hides the reject screen's progress bar and shows a dialog with the connection error title and
 * message taken from the app's string resources.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import com.cake.order.merchant.R;

class ConnectionErrorRunnable implements Runnable {

	final RejectActivity activity;
	
	ConnectionErrorRunnable(RejectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// INVISIBLE keeps the bar's layout space.
		activity.progressBar.setVisibility(View.INVISIBLE);
		activity
				.showProgressDialog(
						activity.getResources()
								.getString(
										R.string.accept_delivery_connection_title),
						activity.getResources()
								.getString(
										R.string.accept_delivery_connection_message));
	}
	
}
