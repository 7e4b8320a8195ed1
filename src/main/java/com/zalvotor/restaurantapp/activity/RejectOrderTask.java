package com.zalvotor.restaurantapp.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Marks activity.order rejected on the server, then calls onRejected or
 * onRejectFailed depending on the outcome.
 */
class RejectOrderTask implements Runnable {

	final RejectActivity activity;
	
	RejectOrderTask(RejectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Boolean timeout = false;
			// Build base url
			String url = Utils.getBaseUrl(activity) + "order/" + activity.order.getId();
			// Build request to be executed with all headers and parameters required
			RestClient request = new RestClient();
			request.setUrl(url);
			request.addHeader("Authorization", activity.token);
			request.addParam("status", "rejected");
			// The reason is kept on the activity. An empty reason sends no reject_reason
			// parameter.
			activity.reason = activity.reasonField.getText().toString();
			if (!TextUtils.isEmpty(activity.reason)) {
				request.addParam("reject_reason", activity.reason);
			}
			// Execute request - here we have a blocking call using the
			// blocking method with timeout
			Object[] args = { request, HttpMethod.PUT };
			RestTask task = new RestTask(activity, true);
			// The get below blocks this thread for up to activity.timeoutMillis ms.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			// Retrieve result
			RestResult result = null;
			try {
				// Interrupts and execution errors are handled the same as a timeout.
				result = (RestResult) task.get(activity.timeoutMillis,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1]
						.getMethodName());
				timeout = true;
				e.printStackTrace();
			} catch (ExecutionException e) {
				Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1]
						.getMethodName());
				timeout = true;
				e.printStackTrace();
			} catch (TimeoutException e) {
				Log.i(activity.screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
				timeout = true;
			}
			// Take appropriate action according to the result
			if (!timeout && result.statusCode == 200) {
				activity.onRejected();																									
			} else {
				// Reached on any non-200 status, a timeout or an error.
				activity.onRejectFailed();
			}
	}
	
}
