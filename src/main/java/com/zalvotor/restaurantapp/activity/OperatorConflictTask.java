/*
 * Runnable that shows a cancelable confirm dialog saying the restaurant already has a logged-in
 * operator, with the given name formatted into the message.
 */
package com.zalvotor.restaurantapp.activity;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.ConfirmRetryDialog;
import com.zalvotor.restaurantapp.model.Restaurant;

class OperatorConflictTask implements Runnable {
    final RestaurantListActivity activity;
    final String name;
    final Restaurant restaurant;

    OperatorConflictTask(RestaurantListActivity activity, String name, Restaurant restaurant) {
        this.activity = activity;
        this.name = name;
        this.restaurant = restaurant;
    }

    public void run() {
        ConfirmRetryDialog confirmRetryDialog = new ConfirmRetryDialog(
                activity, true, false);
        confirmRetryDialog.setTitleText(activity.getString(R.string.operator_already_logged_in_title));
        confirmRetryDialog.setContentText(String.format(activity.getString(R.string.operator_already_logged_in_message), name));
        confirmRetryDialog.setCancelable(true);
        // Pressing the Proceed button runs OperatorConflictCallback. That callback carries this
        // task's activity and restaurant on to the confirmed login.
        confirmRetryDialog.setRetryText("Proceed");
        confirmRetryDialog.setRetryListener(new OperatorConflictCallback(this));
        confirmRetryDialog.show();
    }


}
