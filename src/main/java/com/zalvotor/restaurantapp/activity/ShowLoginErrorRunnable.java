/*
 * Reads errorTitle and errorMessage when it runs, not when it is built, so LoginActivity must set
 * them before this is posted.
 */
package com.zalvotor.restaurantapp.activity;

// Shows the error dialog for the title and message the login form stored
class ShowLoginErrorRunnable implements Runnable {

	final LoginActivity activity;
	final String buttonText;

	ShowLoginErrorRunnable(LoginActivity activity, String buttonText) {
		this.activity = activity;
		this.buttonText = buttonText;
	}

	@Override
	public void run() {
		activity.showErrorDialog(activity.errorTitle, activity.errorMessage, buttonText);
	}
}
