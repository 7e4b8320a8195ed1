/*
 * Opens a Gmail compose screen with the exported log file attached, addressed to one of two help
 * addresses chosen by a per-user white-label flag in the login preferences. If Gmail cannot be
 * started, a short toast is shown.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.Callback;
import com.zalvotor.restaurantapp.LogStore;

class EmailLogsTask extends Callback {

	final MainActivity activity;
	
	EmailLogsTask(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void invoke(Object... parameters) {
		SharedPreferences loginPrefs = activity.getSharedPreferences("LoginSharedPreferences", MainActivity.MODE_PRIVATE);
		// The key is built from the stored user id, so user id 42 reads 42_is_white_label and a
		// missing user id reads -1_is_white_label. A missing key counts as white label.
		Boolean isWhiteLabel = loginPrefs.getBoolean(loginPrefs.getInt("user_id", -1) + "_is_white_label", true);
		String helpToAddress = 
				activity.getResources().getString(R.string.help_email_address);
		// True picks help_white_label_email_address. False picks help_email_address, held in
		// helpToAddress.
		String toAddress = isWhiteLabel ? 
				activity.getResources().getString(R.string.help_white_label_email_address) : 
				helpToAddress;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setClassName("com.google.android.gm",
		    "com.google.android.gm.ComposeActivityGmail");
		i.setType("plain/text");
		// This second setType replaces the first, so the intent is sent as message/rfc822.
		i.setType("message/rfc822");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toAddress});
		i.putExtra(Intent.EXTRA_SUBJECT, "App Logs");
		i.putExtra(Intent.EXTRA_STREAM, LogStore.exportLogFile(activity));
		try {
		    activity.startActivity(i);
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(activity, 
		    		"There is no gmail client installed.", 
		    		Toast.LENGTH_SHORT).show();
		}
	}
	
}
