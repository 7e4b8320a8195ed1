/*
 * Runs the search field's text through the filter of the static BaseActivity.orderAdapter on each
 * change, doing nothing while no adapter exists.
 */
package com.zalvotor.restaurantapp.activity;

import android.text.Editable;
import android.text.TextWatcher;

// Filters the order list by the search text
class SearchTextWatcher implements TextWatcher {

	final MainActivity activity;

	SearchTextWatcher(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (BaseActivity.orderAdapter != null) {
			// Filter.filter works asynchronously, and a newer request replaces a pending one.
			BaseActivity.orderAdapter.getFilter().filter(s);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
