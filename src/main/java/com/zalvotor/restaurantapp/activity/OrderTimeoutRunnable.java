/*
 * Runs on the UI thread when OrderTimeoutTask fires. A still-pending order is set to TIMED_OUT,
 * saved, shown again and announced with a broadcast.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.Intent;

import com.zalvotor.restaurantapp.model.OrderStatus;

class OrderTimeoutRunnable implements Runnable {

    final OrderTimeoutTask task;

    OrderTimeoutRunnable(OrderTimeoutTask task) {
        this.task = task;
    }

    public void run() {
        // Orders that are accepted or otherwise no longer pending are left untouched.
        if (task.order.getStatus() == OrderStatus.PENDING) {
            task.order.setStatus(OrderStatus.TIMED_OUT);
            task.activity.orderRepository.updateOrder(task.order);
            // The missed status is shown before the missed-order broadcast is sent.
            task.activity.showOrderStatus();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.gloriafood.restaurantapp.ORDER_MISSED");
            task.activity.sendBroadcast(broadcastIntent);
        }
    }
}
