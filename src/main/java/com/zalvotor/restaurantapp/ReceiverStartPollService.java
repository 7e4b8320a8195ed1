/*
 * Starts ServiceKeepAlivePolling each time its broadcast arrives. On a service that is already
 * running, a repeated start goes straight to onStartCommand again.
 */
package com.zalvotor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverStartPollService extends BroadcastReceiver {
    public ReceiverStartPollService() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ServiceKeepAlivePolling.class);
        context.startService(service);
    }
}
