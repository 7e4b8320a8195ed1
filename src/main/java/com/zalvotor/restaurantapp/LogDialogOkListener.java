/*
 * Click handler for the log dialog's OK button that runs the dialog's callback when one is set.
 */
package com.zalvotor.restaurantapp;

import android.view.View;

class LogDialogOkListener implements View.OnClickListener{
	final LogDialog dialog;
	
	LogDialogOkListener(LogDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		if(dialog.listener != null)
		{
			dialog.listener.invoke();
		}
	}
}
