/*
 * Adapts the generic callback to a BaseActivity: invoke takes a Boolean status from the first
 * argument and a String message from the second, then passes both to onConnectivityChanged.
 */
package com.zalvotor.restaurantapp.activity;

import com.zalvotor.restaurantapp.Callback;

class ActivityResultCallback extends Callback {
    final BaseActivity activity;

    ActivityResultCallback(BaseActivity activityInstance) {
        super();
        activity = activityInstance;
    }

    @Override
    public void invoke(Object... args) {
        Boolean status = (Boolean) args[0];
        String message = (String) args[1];
        activity.onConnectivityChanged(status, message);
    }
};
