/*
 * Broadcast receiver that, for any intent it receives, logs and then asks the list activity's
 * restaurant adapter to redraw its rows.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class RestaurantAssignmentReceiver extends BroadcastReceiver {

    final RestaurantListActivity activity;

    RestaurantAssignmentReceiver(RestaurantListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("Restaurant List Activity Restaurant Assignment Receiver", "mRestaurantAdapter.notifyDataSetChanged");
        // The adapter may not exist yet when a broadcast arrives, so a null adapter is skipped.
        if(activity.restaurantAdapter != null) {
            activity.restaurantAdapter.notifyDataSetChanged();
        }
    }
}
