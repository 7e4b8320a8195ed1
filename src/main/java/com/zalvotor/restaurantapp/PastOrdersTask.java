/*
 * Fetches the last day's orders on a background thread and stores them in the local database while
 * a modal progress dialog shows. doInBackground posts to the server with the restaurant login
 * token and publishes the body of a 200 response that contains entries. onProgressUpdate then
 * passes that body to LocalDatabase.storeOrders on the UI thread, and onPostExecute dismisses the
 * dialog.
 */
package com.zalvotor.restaurantapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.notify.Utils;

public class PastOrdersTask extends AsyncTask {

	private Context context;
	ProgressDialog progressDialog;
	
	public PastOrdersTask(Context context) {
		this.context = context;
	}
	
	protected Void fetchPastOrders(Object[] params) {

		  LogStore.addLog(context, "Retrieve past orders from server (On New Thread)");
		  
	      String authToken = Utils.getRestaurantLoginToken(context);
	      // An empty token skips the request, so nothing is stored and only the dialog is
	      // dismissed.
	      if(!authToken.isEmpty())
	      {
	    	  String url = Utils.getBaseUrl(context) + "order_all_last_day";
	  		  RestClient client = new RestClient();
	  		  client.setUrl(url);
	  	      client.addHeader("Authorization", authToken);
	          
	  	      try {
				// A failed send is only logged; the status check below then decides, so nothing is
				// stored unless the status reads 200.
				client.send(HttpMethod.POST);
	  	      }catch (Exception e) {
	  	    	  Log.i("GetPastOrdersTask", Thread.currentThread().getStackTrace()[1].getMethodName());
	  				e.printStackTrace();
	  			}

			if (client.getStatusCode() == 200) {
				Log.i("GetPastOrdersTask", "GetPastOrdersTask - Response OK");
				LogStore.addLog(context, "Orders retrieved successfully");

				// A plain substring test; the body is parsed properly only in storeOrders.
				if (client.getResponseBody().contains("entries")) {
					publishProgress(new String[]{client.getResponseBody()});
				}
			}
	      }
	      return null;
	}
	
	protected void dismissProgress(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
	}
	
	protected void saveOrders(String... result) {

		String jsonResponse = result[0];
		
		LocalDatabase db = LocalDatabase.getInstance(context);
		db.storeOrders(jsonResponse);
	}
	
	  @Override
	  protected Object doInBackground(Object[] params) {

	    return fetchPastOrders(params);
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

		  saveOrders((String[])values);
	  }
}
