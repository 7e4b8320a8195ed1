/*
 * Forwards clicks on its view to the main activity's button_load_data_onClick handler, passing the
 * clicked view.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

class LoadDataClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	
	LoadDataClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.button_load_data_onClick(view);					
	}
	
}
