/*
 * Fetches one restaurant's details from the server and stores them in the MyAccountPrefs
 * preferences, then asks the main activity to update its UI. The request runs as a RestTask while
 * run() blocks the calling thread for up to 12 seconds waiting for it. Only a 200 response whose
 * body parses as JSON changes the stored values; otherwise they stay as they were.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class RestaurantDataLoader implements Runnable {

	final MainActivity activity;
	final int restaurantId;
	
	RestaurantDataLoader(MainActivity activity, int restaurantId) {
		this.activity = activity;
		this.restaurantId = restaurantId;
	}
	
	@Override
	public void run() {
		// For restaurant 7 the URL ends in restaurant/7?client_app=order_receiving.
		String url = Utils.getBaseUrl(activity)+"restaurant/"+this.restaurantId + "?client_app=order_receiving";
		RestClient request = new RestClient();
		request.setUrl(url);
		Object[] param = { request, HttpMethod.GET };
		RestResult response = null;
		// Run restaurant data loader task
		RestTask restaurantDataTask = new RestTask(activity, true);
		Boolean timeout = false;
		// Before Honeycomb, execute() is used because executeOnExecutor is not available there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			restaurantDataTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			restaurantDataTask.execute(param);
		}
		// Retrieve restaurant data result
		try {
			// Interruption and execution errors leave response null just as a timeout does, so
			// parsing is skipped in all three cases.
			response = (RestResult) restaurantDataTask.get(
					12000,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			timeout = true;
			Log.i("Restaurant data timeout", "Timeout");
		}
		// Parse restaurant data if request was successful
		SharedPreferences myAccountSharedPreferences = this.activity.getSharedPreferences(
				"MyAccountPrefs",
				MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor myAccountEditor = myAccountSharedPreferences.edit();
		if (response!=null && response.statusCode == 200) {
			JSONObject restaurantJson;
			try {
				restaurantJson = new JSONObject(response.body);
			} catch (JSONException e) {
				restaurantJson = null;
				e.printStackTrace();
			}
			if (restaurantJson != null) {
				String name = "", address = "", phone = "", timezone = "", smsNumber = "";
				Log.i("Restaurant DATA: ", restaurantJson.toString());
				// The reads stop at the first missing field. Text fields after it keep their empty
				// defaults and are saved as -, while sms_number is saved empty.
				try {
					name = restaurantJson.getString("name");
					address = restaurantJson.getString("address");			
					phone = restaurantJson.getString("phone");
					timezone = restaurantJson.getString("timezone");					
					smsNumber = restaurantJson.getString("sms_number");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A JSON null comes back from getString as the text null, so it is stored as -
				// like an empty value.
				if (name!=null && !name.equalsIgnoreCase("null") &&
					!name.isEmpty()) {
					myAccountEditor.putString(
							"my_account_name",
							name);
				} else {
					myAccountEditor.putString(
							"my_account_name", 
							"-");
				}
				if (address!=null && !address.equalsIgnoreCase("null") &&
					!address.isEmpty()) {
					myAccountEditor.putString(
							"my_account_address", 
							address);
				} else {
					myAccountEditor.putString(
							"my_account_address",
							"-");
				}
				if (phone!=null && !phone.equalsIgnoreCase("null") &&
					!phone.isEmpty()) {
					myAccountEditor.putString(
							"my_account_phone", 
							phone);
				} else {
					myAccountEditor.putString(
							"my_account_phone", 
							"-");
				}
				if (timezone!=null && !timezone.equalsIgnoreCase("null") &&
					!timezone.isEmpty()) {
					myAccountEditor.putString(
							"timezone", 
							timezone);
				} else {
					myAccountEditor.putString(
							"timezone", 
							"-");
				}
				// sms_number is stored as received, without the - substitution.
				myAccountEditor.putString("sms_number", smsNumber);
				// commit() writes synchronously before the UI update is posted.
				myAccountEditor.commit();
				this.activity.postUiUpdate();
			}
		}
	}
	
}
