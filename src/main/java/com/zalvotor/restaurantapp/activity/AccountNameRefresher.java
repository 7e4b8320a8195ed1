/*
 * Shows the restaurant name saved in the MyAccountPrefs preferences in the main activity's
 * restaurant name view.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.SharedPreferences;

class AccountNameRefresher implements Runnable {

	final MainActivity activity;
	
	AccountNameRefresher(MainActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		SharedPreferences myAccountSharedPreferences = this.activity.getSharedPreferences(
				"MyAccountPrefs",
				MainActivity.MODE_PRIVATE);
		// Without a saved name the view keeps its current text rather than being set to empty.
		if (myAccountSharedPreferences.contains("my_account_name")) {
			this.activity.restaurantNameView.setText(
				myAccountSharedPreferences.getString(
						"my_account_name",
						""));
		}
	}
}
