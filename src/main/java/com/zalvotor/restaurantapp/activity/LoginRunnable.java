/*
 * Performs the user login on a worker thread and hands every screen change back to LoginActivity's
 * UI-thread helpers. Only a 200 response whose body parses stores the session: the token, user id,
 * email, and the white-label and multiple-restaurant flags. That path then registers the user and
 * opens the restaurant list. Any other outcome shows an error dialog and resets the form.
 */
package com.zalvotor.restaurantapp.activity;

import android.util.Log;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.LogStore;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in with the email and password of the form (POST auth_token), stores the user
 * session, then opens the restaurant list. Runs on its own thread.
 */
class LoginRunnable implements Runnable {

	final LoginActivity activity;

	LoginRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		LogStore.addLog(activity, "User login (On New Thread)");
		RestClient client = new RestClient();
		client.setUrl(Utils.getBaseUrl(activity) + "auth_token");
		client.addParam("email", activity.email);
		client.addParam("password", activity.password);

		try {
			// A send failure is only logged, and the status checks below then choose the dialog.
			client.send(HttpMethod.POST);
		} catch (Exception e) {
			Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
			e.printStackTrace();
		}

		if (client.getStatusCode() == 200) {
			try {
				// If the body lacks user_id or token, the JSONException falls through to the
				// generic dialog, since 200 is not 401.
				JSONObject json = new JSONObject(client.getResponseBody());
				int userId = json.getInt("user_id");
				Utils.setLoginToken(activity, json.getString("token"));
				Utils.setUserId(activity, userId);
				Utils.setUserEmail(activity, activity.email);
				// Missing flags default to false.
				Utils.setWhiteLabel(activity, json.optBoolean("is_white_label", false));
				Utils.setHasMultipleRestaurants(activity, json.optBoolean("has_multiple_restaurants", false));
				activity.registerUser(String.valueOf(userId), activity.email);
				activity.startActivityOnUi(RestaurantListActivity.class);
				// Returning here skips the error dialog and the form reset below.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (client.getStatusCode() == 401) {
			activity.showDialogOnUi(activity.getString(R.string.error_invalid_password_title),
					activity.getString(R.string.error_invalid_password_message), "");
		} else {
			activity.showDialogOnUi(activity.getString(R.string.error_generic_title),
					activity.getString(R.string.error_generic_message), "");
		}
		activity.resetLoginState();
	}
}
