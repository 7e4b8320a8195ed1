/*
 * Callback that, when invoked with any parameters, runs the activity's accept-confirm click
 * handler with a null view.
 */
package com.zalvotor.restaurantapp.activity;

import com.zalvotor.restaurantapp.Callback;

class AcceptConfirmCallback extends Callback {
    final AcceptActivity activity;

    AcceptConfirmCallback(AcceptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void invoke(Object... params) {
        activity.accept_confirm_onClick(null);
    }
}
