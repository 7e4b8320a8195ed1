/*
 * Runs a RestClient request on a background thread through AsyncTask and hands the outcome back on
 * the UI thread. doInBackground expects the client and an HttpMethod as its two arguments and
 * delegates to runRequest, which returns a RestResult. onPostExecute casts that result back and
 * passes it to handleResult.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class RestTask extends AsyncTask
{
	private Context context       = null;
	private ProgressBar progressBar = null;
	private Boolean showProgress = null;
	
	public RestTask(Context context, Boolean showProgress)
	{
		this.context = context;
		this.showProgress = showProgress; 
		this.progressBar = null;
	}
	
	/**
	 * params must be a RestClient followed by an HttpMethod; a wrong type throws
	 * ClassCastException before the try. Exceptions from send are only logged, so the result then
	 * copies the client's fields. After a failed first request, body is null and statusCode is 0,
	 * replacing the RestResult defaults.
	 */
	protected RestResult runRequest(Object[] params)
	{
		RestResult result = new RestResult();
		RestClient client	= (RestClient)params[0];
		HttpMethod method = (HttpMethod)params[1];

		try
		{
			client.send(method);
		}
		catch (Exception e)
		{
			Log.i("RestTask", Thread.currentThread().getStackTrace()[1].getMethodName() );
			e.printStackTrace();
		}
		
		result.body = client.getResponseBody();
		result.statusCode = client.getStatusCode();
		
		return result;
	}
	
	protected void handleResult(RestResult result)
	{
		if (this.progressBar != null)
		{
			this.progressBar.setVisibility(View.INVISIBLE);
		}
		
		super.onPostExecute(result);
	}
	
	protected void updateProgress(Void... values)
	{
		super.onProgressUpdate(values);
	}
	
	protected java.lang.Object doInBackground(java.lang.Object... params)
	{
		return this.runRequest(params);
	};

	protected void onPostExecute(java.lang.Object result)
	{
		this.handleResult((RestResult)result);
	};

	protected void onPreExecute()
	{
		if (this.progressBar != null)
		{
			this.progressBar.setVisibility(View.VISIBLE);
		}
		
		super.onPreExecute();
	};

	protected void onProgressUpdate(java.lang.Object... values)
	{
		this.updateProgress((Void[]) values);
	};
}
