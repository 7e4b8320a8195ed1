/*
 * Runnable that, when run, only calls wakeUpWifi on the ServiceKeepAlivePolling instance given to
 * its constructor.
 */
package com.zalvotor.restaurantapp;

class KeepAlivePollingRunnable implements Runnable {
    final ServiceKeepAlivePolling polling;

    KeepAlivePollingRunnable(ServiceKeepAlivePolling polling) {
        this.polling = polling;
    }

    @Override
    public void run() {
        polling.wakeUpWifi();
    }
}
