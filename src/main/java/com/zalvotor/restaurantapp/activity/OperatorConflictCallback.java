/*
 * Proceed handler for the operator-conflict dialog. With a network available, it shows the
 * progress bar and starts a LoginConfirmTask on a new thread; otherwise it shows the no-internet
 * dialog.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import com.zalvotor.restaurantapp.Callback;

class OperatorConflictCallback extends Callback {
    final OperatorConflictTask owner;

    OperatorConflictCallback(OperatorConflictTask owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Object... params) {
        if (owner.activity.isNetworkAvailable()) {
            owner.activity.progressBar.setVisibility(View.VISIBLE);
            // The task is kept in the activity's shared workerTask field and replaces any earlier
            // one.
            owner.activity.workerTask = new LoginConfirmTask(this);
            Thread loginRestaurantThread = new Thread(
                    owner.activity.workerTask);
            loginRestaurantThread.start();
        } else {
            owner.activity.showNoInternetDialog();
        }
    }
}
