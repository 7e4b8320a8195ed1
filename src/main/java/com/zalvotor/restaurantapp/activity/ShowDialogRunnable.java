/*
 * Carries a dialog's title, message and button text from a worker thread so
 * LoginActivity.showErrorDialog can run with them on the UI thread.
 */
package com.zalvotor.restaurantapp.activity;

class ShowDialogRunnable implements Runnable {

	final LoginActivity activity;
	final String title;
	final String message;
	final String buttonText;

	ShowDialogRunnable(LoginActivity activity, String title, String message, String buttonText) {
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
	}

	@Override
	public void run() {
		activity.showErrorDialog(title, message, buttonText);
	}
}
