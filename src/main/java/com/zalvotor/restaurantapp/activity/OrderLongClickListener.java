/*
 * Long-press listener that opens the map at the order's latitude and longitude.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;

import com.zalvotor.restaurantapp.model.Order;

class OrderLongClickListener implements View.OnLongClickListener {

    final AcceptRejectActivity activity;
    final Order order;

    OrderLongClickListener(AcceptRejectActivity activity, Order order) {
        this.activity = activity;
        this.order = order;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.openMap(order.getLatitude(),
                order.getLongitude());
        // Returning false reports the long press as not consumed, so other handlers can still
        // react to it.
        return false;
    }

}
