/*
 * Reloads the user's restaurant list from the server in the background while a modal progress
 * dialog shows. The request carries the login token and the user's email, and a 200 response whose
 * body contains restaurants is published. onProgressUpdate then clears RestaurantDatabase and
 * loads the body into it on the UI thread. onPostExecute resets the restaurant-count-changed flag,
 * dismisses the dialog and broadcasts a restaurant assignment event whether or not the fetch
 * succeeded.
 */
package com.zalvotor.restaurantapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.notify.Utils;

public class RestaurantListTask extends AsyncTask {

	private Context context;
	ProgressDialog progressDialog;
	
	public RestaurantListTask(Context context) {
		this.context = context;
	}
	
	protected Void fetchRestaurants(Object[] params) {

		  LogStore.addLog(context, "Retrieve restaurant list from server (On New Thread)");
	      String authToken = Utils.getLoginToken(context);
	      String email = Utils.getUserEmail(context);

	      // No token means no request, but the post-execute steps still run.
	      if(!authToken.isEmpty())
	      {
	    	  String url = Utils.getBaseUrl(context) + "order_service/restaurants/list";
  	      	  RestClient client = new RestClient();
  	      	  client.setUrl(url);
	      	  client.addHeader("Authorization", authToken);
	      	  client.addParam("email", email);
	      	  
	      	  try {
	      		client.send(HttpMethod.POST);
	      	  } 
	      	  catch (Exception e) {
	      		Log.i("GetRestaurantListTask", Thread.currentThread().getStackTrace()[1].getMethodName());
	      		e.printStackTrace();
	      	  }
		  
	      	  if (client.getStatusCode() == 200) {
	      	      Log.i("GetRestaurantListTask", "GetRestaurantListTask - Response OK");
	      	      LogStore.addLog(context, "Restaurant list retrieved successfully");

	      	      if (client.getResponseBody().contains("restaurants")) {
	      	       publishProgress(new String[]{client.getResponseBody()});
	      		}
      		}
	      }
	      return null;
	}
	
	/**
	 * Runs on the UI thread after any published progress is handled, so the broadcast follows the
	 * restaurant load done in onProgressUpdate.
	 */
	protected void dismissProgress(Void result) {
		super.onPostExecute(result);
		Utils.setRestaurantCountChanged(context, false);
		progressDialog.dismiss();
		Intent intent = new Intent();
		intent.setAction("com.gloriafood.restaurantApp.RESTAURANT_ASSIGNMENT");
		if(context != null) context.sendBroadcast(intent);
	}
	
	protected void saveRestaurants(String... result) {

		String jsonResponse = result[0];

		RestaurantDatabase db = RestaurantDatabase.getInstance(context);
		// Cleared just before loading, so restaurants missing from this response do not remain.
		db.clear();
		db.loadRestaurants(jsonResponse);
	}
	
	  @Override
	  protected Object doInBackground(Object[] params) {

	    return fetchRestaurants(params);
	  }
	  
	  @Override
	  protected void onPostExecute(Object result) {

	    dismissProgress((Void)result);
	  }
	  
	  @Override
	  protected void onPreExecute() {
		  super.onPreExecute();
		  progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), false);

	  }
	  
	  @Override
	  protected void onProgressUpdate(Object[] values) {

		  saveRestaurants((String[])values);
	  }
}
