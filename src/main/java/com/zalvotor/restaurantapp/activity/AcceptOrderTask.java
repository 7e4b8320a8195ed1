package com.zalvotor.restaurantapp.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Marks the order accepted on the server, then calls the activity back
 * with onAccepted or onAcceptFailed depending on the outcome.
 */
class AcceptOrderTask implements Runnable {
	final Order order;
	final AcceptActivity activity;
	
	AcceptOrderTask(AcceptActivity activity, Order order) {
		this.activity = activity;
		this.order = order;
	}
	
	@Override
	public void run() {
		Boolean timeout = false;
			// Build base url
			String url = Utils.getBaseUrl(activity) + "order/" + activity.orderId;
	
			// Build request to be executed with all headers and parameters required
			RestClient request = new RestClient();
			request.setUrl(url);
	
			request.addHeader("Authorization",
							  activity.restaurantLoginToken);
			request.addParam("status", "accepted");
			// In pickup mode, don't try to set delivery time
			if (!order.isPickup()) {
				request.addParam("delivery_time", String.valueOf(activity.deliveryTime));
			}
			
			// Execute request - here we have a blocking call using the
			// blocking method with timeout
			Object[] param = { request, HttpMethod.PUT };					
			RestTask task = new RestTask(activity, true);
			// The get below blocks this thread for up to activity.confirmTimeout ms.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			RestResult confirmationResult = null;
			// Retrieve result
			try {
				// Interrupts and execution errors are handled the same as a timeout.
				confirmationResult = (RestResult) task.get(
						activity.confirmTimeout,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				timeout = true;
				e.printStackTrace();
				Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1].getMethodName());	
			} catch (ExecutionException e) {
				Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
				timeout = true;
				e.printStackTrace();
			} catch (TimeoutException e) {
				Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
				timeout = true;
			}
			// Take appropriate action according to the result					
			if (!timeout && confirmationResult.statusCode == 200) {
				// 200 - server responded properly
				activity.onAccepted();																												
			} else {
				// Reached on any non-200 status, a timeout or an error.
				activity.onAcceptFailed();
			}
	}
}
