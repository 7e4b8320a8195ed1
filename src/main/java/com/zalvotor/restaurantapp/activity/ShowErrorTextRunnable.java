/*
 * Runs on the UI thread because setError changes a view; a null text clears the field's error
 * instead of showing one.
 */
package com.zalvotor.restaurantapp.activity;

import android.widget.EditText;

import com.cake.order.merchant.R;

// Shows the error text on the password field
class ShowErrorTextRunnable implements Runnable {

	final LoginActivity activity;
	final String text;

	ShowErrorTextRunnable(LoginActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void run() {
		((EditText) activity.findViewById(R.id.password)).setError(text);
	}
}
