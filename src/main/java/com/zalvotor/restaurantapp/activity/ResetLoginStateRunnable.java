/*
 * Touches views, so it must run on the UI thread; it undoes the busy state a login attempt left on
 * the form.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import com.cake.order.merchant.R;

// Hides the progress and lets the login button be pressed again
class ResetLoginStateRunnable implements Runnable {

	final LoginActivity activity;

	ResetLoginStateRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.progressLayout.setVisibility(View.GONE);
		activity.findViewById(R.id.log_in_button).setClickable(true);
	}
}
