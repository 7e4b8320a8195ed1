/*
 * Receives connectivity broadcasts and tells a callback whether the device is online, along with a
 * localized no-internet message when it is not. A broadcast that carries the "from_heartbeat"
 * extra sets the state straight from that boolean. Any other broadcast asks ConnectivityManager
 * for the active network. Nothing is reported when no listener was given.
 */
package com.zalvotor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cake.order.merchant.R;

public class ConnectivityReceiver extends BroadcastReceiver {
    private Callback listener = null;
    private Context context;

    public ConnectivityReceiver(Context context, Callback listener) {
        this.listener = listener;
    }

    /**
     * Starts as connected, so the state only drops to offline after a broadcast reports it.
     */
    private Boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.hasExtra("from_heartbeat"))
            connected = intent.getBooleanExtra("from_heartbeat", false);
        else {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected, and no active network at all
            // counts as offline.
            connected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }

        // The message stays empty when connected, so the callback gets text only for the offline
        // case.
        String message = "";
        if (!connected)
            message = context.getResources().getString(R.string.connectivity_message_no_internet);

        if (listener != null)
            listener.invoke(connected, message);
    }
}
