/*
 * Waits two seconds on a worker thread, then polls orders on the UI thread; an interrupt ends the
 * wait early, but the poll still runs.
 */
package com.zalvotor.restaurantapp.activity;

// Gives the server time to create the test order, then fetches it
class TestOrderRunnable implements Runnable {

	final MainActivity activity;

	TestOrderRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.pollOrders(false);
			}
		});
	}
}
