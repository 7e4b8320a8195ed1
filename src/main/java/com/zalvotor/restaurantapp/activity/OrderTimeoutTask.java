/*
 * Timer task that, when it fires, posts an OrderTimeoutRunnable to the activity's UI thread, where
 * a pending order may be marked timed out.
 */
package com.zalvotor.restaurantapp.activity;

import java.util.TimerTask;

import com.zalvotor.restaurantapp.model.Order;

class OrderTimeoutTask extends TimerTask {

    final AcceptRejectActivity activity;
    final Order order;

    OrderTimeoutTask(AcceptRejectActivity activity, Order order) {
        this.activity = activity;
        this.order = order;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new OrderTimeoutRunnable(this));

    }

}
