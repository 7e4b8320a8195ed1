/*
 * Posted through runOnUiThread by hideProgressCircle, because a worker thread must not change the
 * view itself.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

/**
 * Hides the list spinner and frees its layout space (GONE).
 */
class HideProgressTask implements Runnable {

    final RestaurantListActivity activity;

    HideProgressTask(RestaurantListActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.progressBar.setVisibility(View.GONE);
    }

}
