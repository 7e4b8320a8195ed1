/*
 * Runnable that reports a failed connection by hiding the activity's progress bar and then showing
 * the delivery-connection title and message from the string resources.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import com.cake.order.merchant.R;

class ConnectionErrorTask implements Runnable {

    final AcceptActivity activity;

    ConnectionErrorTask(AcceptActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // The bar is hidden first, so the spinner no longer shows while the error message is up.
        activity.progressBar.setVisibility(View.INVISIBLE);
        activity.showMessage(activity.getResources().getString(
                R.string.accept_delivery_connection_title), activity
                .getResources().getString(
                        R.string.accept_delivery_connection_message));
    }

}
