/*
 * On each broadcast it receives, calls Utils.updateStatusNotification with both flags false and
 * ignores the intent's contents.
 */
package com.zalvotor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvotor.restaurantapp.notify.Utils;

public class Receiver_WIFI_DATA_Change extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.updateStatusNotification(context, false, false);
    }

}
