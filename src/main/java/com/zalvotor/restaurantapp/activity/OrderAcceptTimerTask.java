/*
 * Timer task that switches to the activity's UI thread each time it fires and checks there whether
 * the order has been accepted.
 */
package com.zalvotor.restaurantapp.activity;

import java.util.TimerTask;

import com.zalvotor.restaurantapp.model.Order;

class OrderAcceptTimerTask extends TimerTask {

    final AcceptRejectActivity activity;
    final Order order;

    OrderAcceptTimerTask(AcceptRejectActivity activity, Order order) {
        this.activity = activity;
        this.order = order;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new OrderAcceptCheckRunnable(this));

    }

}
