/*
 * Click listener that answers a tap on its view with a short toast from the activity's map-click
 * string; it opens nothing itself.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;
import android.widget.Toast;

import com.cake.order.merchant.R;

class MapClickListener implements View.OnClickListener {

    final AcceptRejectActivity activity;

    MapClickListener(AcceptRejectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(
                activity,
                activity.getResources().getString(R.string.accept_reject_map_click),
                Toast.LENGTH_SHORT).show();
    }

}
