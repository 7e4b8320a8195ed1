/*
 * Refreshes the order list of the activity held by the given LayoutChangeListener.
 */
package com.zalvotor.restaurantapp.activity;

class ShowMainRunnable implements Runnable {

	final LayoutChangeListener listener;
	
	ShowMainRunnable(LayoutChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.activity.refreshOrderList();			
	}
}
