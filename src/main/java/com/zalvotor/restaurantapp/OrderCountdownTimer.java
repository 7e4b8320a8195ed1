/*
 * Counts down an order's remaining time, writing it to a text view on each tick. When the owner is
 * an OrderItemView, it plays reminders while the order is pending and expires that view on finish.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

public class OrderCountdownTimer extends CountDownTimer {

	private TextView timerView;
	private String minutesText;
	private String secondsText;
	private long minutes;
	private long seconds;
	
	private Context context;

	private Object owner = null;
	
	public OrderCountdownTimer(Context context, long totalTime, long tick, TextView textView, Object owner, int orderId){
		
		super(totalTime, tick);
		this.context = context;
		this.timerView = textView;
		
		minutes = 0;
		seconds = 0;
		
		minutesText = "";
		secondsText = "";
		this.owner = owner;
		this.orderId = orderId;
	}
	
	@Override
	public void onFinish() {
		
		// An exact class check, so an owner that is a subclass of OrderItemView is not expired.
		if(owner.getClass() == OrderItemView.class) {
			
			((OrderItemView) owner).expireOrder();
		}
	}
	
	private int orderId;

	@Override
	public void onTick(long msRemaining) {
		
		// Reads the order from the local database on every tick to learn whether it is still
		// pending.
		Order order = LocalDatabase.getInstance(context).getOrder(orderId);
		if (order != null && owner.getClass() == OrderItemView.class) {
			if (order.getStatus() == OrderStatus.PENDING) {

				// Reminder sound at exactly 3, 2 and 1 minutes left. With a one-second tick,
				// 180999 ms gives 180 and plays once, but a longer tick can skip these values.
				int seconds = (int)msRemaining / 1000;
				if (seconds == 180 || seconds == 120 || seconds == 60)
					Utils.playNewOrderSound(context);
			}
		}

		minutes = msRemaining / (60 * 1000);
		seconds = (msRemaining % (60 * 1000)) / 1000;
		
		minutesText = Long.toString(minutes);
		secondsText = Long.toString(seconds);
		
		if(seconds < 10)
			secondsText = "0"+secondsText;
		
		timerView.setText(Utils.formatDuration(msRemaining));
	}
}
