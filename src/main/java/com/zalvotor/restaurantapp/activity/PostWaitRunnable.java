/*
 * After WaitForOrdersRunnable finishes waiting, asks its activity to check first-time use.
 */
package com.zalvotor.restaurantapp.activity;

class PostWaitRunnable implements Runnable {

	final WaitForOrdersRunnable task;
	
	PostWaitRunnable(WaitForOrdersRunnable task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.activity.checkFirstTimeUse();
	}
}
