/*
 * Dialog that lists log lines through a TextRowAdapter and routes its OK button to an optional
 * callback.
 */
package com.zalvotor.restaurantapp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.adapter.TextRowAdapter;

public class LogDialog extends Dialog{
	public Context context = null;
	/**
	 * Package-private so LogDialogOkListener can read it. If it is still null when OK is pressed,
	 * the press does nothing.
	 */
	Callback listener = null;
	
	private ListView logList = null;
	private TextRowAdapter adapter = null;
	
	public LogDialog(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public void setListener(Callback listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedBundleInstance)
	{
		super.onCreate(savedBundleInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_dialog);
		
		logList = (ListView)findViewById(R.id.list_view_dialog);
		adapter = new TextRowAdapter(context);
		logList.setAdapter(adapter);
	
		Button okButton = (Button)findViewById(R.id.button_dialog_ok);
		// The OK listener only runs the callback and does not dismiss the dialog, so closing is
		// left to that callback or to the dialog's default cancel.
		okButton.setOnClickListener(new LogDialogOkListener(this));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
