/*
 * When invoked, runs the reject screen's reject_mark_onClick handler with a null view, ignoring
 * any parameters.
 */
package com.zalvotor.restaurantapp.activity;

import com.zalvotor.restaurantapp.Callback;

class RejectMarkTask extends Callback {

	final RejectActivity activity;
	
	RejectMarkTask(RejectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void invoke(Object... params) {
		activity.reject_mark_onClick(null);
	}
	
}
