/*
 * Shows a message dialog with no title bar and a transparent window background, holding a title, a
 * body, a retry button, and an optional cancel button and email box. Callers set the texts and the
 * retry callback through the setters before the dialog is created, because the setters only store
 * fields and onCreate copies them into the views. A click on either button runs that button's
 * callback, if one is set, and then dismisses the dialog.
 */
package com.zalvotor.restaurantapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cake.order.merchant.R;

public class ConfirmRetryDialog extends Dialog implements View.OnClickListener
{
	public Activity activity;
	
	private Button retryButton;
	private Button cancelButton;
	
	private String titleText;
	private String contentText;
	private String retryText;
	
	private Callback retryListener;
	private Callback cancelListener;
	private Boolean showCancel;
	private Boolean showEmail;
	private Boolean showRetry;
	
	/**
	 * The two flags fix whether the cancel button and the email box are shown. Retry starts
	 * visible, and its label defaults to OK.
	 */
	public ConfirmRetryDialog(Activity activity, boolean showCancelButton, boolean showEmailBox)
	{
		super(activity);
		this.activity = activity;
		this.retryListener = null;
		this.cancelListener = null;
		this.showCancel = showCancelButton;
		this.showEmail = showEmailBox;
		this.showRetry = true;
		
		this.retryText = "OK";
	}
	
	public void setRetryListener(Callback listener)
	{
		retryListener = listener;
	}
	
	public void setTitleText(String title)
	{
		titleText = title;
	}
	
	public void setContentText(String content)
	{
		contentText = content;
	}
	
	public void setRetryText(String retry)
	{
	    retryText = retry;
	}
	
	@Override
	public void onClick(View v)
	{
		// Both buttons share this listener, so the view id decides the branch. The callback runs
		// before dismiss, and a null callback just dismisses.
		switch(v.getId())
		{
		case R.id.button_try_again:
			if(retryListener != null)
				retryListener.invoke();
			dismiss();
			break;
			
		case R.id.button_cancel:
			if(cancelListener != null)
				cancelListener.invoke();
			dismiss();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the platform requires for window feature
		// requests. The transparent drawable replaces the default window background behind the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.custom_dialog);

		retryButton = (Button) findViewById(R.id.button_try_again);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		View separatorView = (View) findViewById(R.id.separator_view_buttons);
		retryButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		TextView titleTextView = (TextView) findViewById(R.id.text_view_title);
		TextView contentTextView = (TextView) findViewById(R.id.text_view_content);
		
		final EditText editBox = (EditText) findViewById(R.id.edit_box_forgot_password_email);
		contentTextView.setText(contentText);
		titleTextView.setText(titleText);
		retryButton.setText(retryText);
		
		// Cancel's visibility also sets the separator here, but the retry block below has the
		// final say over it.
		if(showCancel)
		{
			cancelButton.setVisibility(View.VISIBLE);
			separatorView.setVisibility(View.VISIBLE);
		}
		else
		{
			cancelButton.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
		}
		
		if(showEmail)
		{
			editBox.setVisibility(View.VISIBLE);
		}
		else
		{
		    editBox.setVisibility(View.GONE);
		}
		
		// The separator between the buttons shows only when both of them do.
		if(showRetry)
		{
			retryButton.setVisibility(View.VISIBLE);
			separatorView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		}
		else
		{
		    retryButton.setVisibility(View.GONE);
		    separatorView.setVisibility(View.GONE);
		}
	}
}
