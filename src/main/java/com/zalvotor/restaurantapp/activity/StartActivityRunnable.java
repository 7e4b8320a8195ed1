/*
 * Runs on the UI thread. Finishing right after startActivity takes the login screen off the back
 * stack, so Back cannot return to it.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.Intent;

// Replaces the login screen with the given screen
class StartActivityRunnable implements Runnable {

	final LoginActivity activity;
	final Class activityClass;

	StartActivityRunnable(LoginActivity activity, Class activityClass) {
		this.activity = activity;
		this.activityClass = activityClass;
	}

	@Override
	public void run() {
		activity.startActivity(new Intent(activity.getApplicationContext(), activityClass));
		activity.finish();
	}
}
