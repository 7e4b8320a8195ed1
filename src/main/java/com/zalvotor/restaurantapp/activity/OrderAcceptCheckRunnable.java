package com.zalvotor.restaurantapp.activity;

import com.zalvotor.restaurantapp.model.OrderStatus;

/**
 * Shows the accepted status once the order is accepted. Any other status does nothing.
 */
class OrderAcceptCheckRunnable implements Runnable {

    final OrderAcceptTimerTask task;

    OrderAcceptCheckRunnable(OrderAcceptTimerTask task) {
        this.task = task;
    }

    public void run() {
        if (task.order.getStatus() == OrderStatus.ACCEPTED) {
            task.activity.showOrderStatus();
        }
    }
}
