/*
 * Runnable that fetches a static map bitmap for the order's latitude and longitude, then passes it
 * to ImageSetTask on the UI thread to fill the image view.
 */
package com.zalvotor.restaurantapp.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.notify.Utils;

class OrderImageLoadTask implements Runnable {

    final AcceptRejectActivity activity;
    final Order order;
    final ImageView imageView;

    OrderImageLoadTask(AcceptRejectActivity activity,
                       Order order, ImageView imageView) {
        this.activity = activity;
        this.order = order;
        this.imageView = imageView;

    }

    public void run() {
        final Bitmap bitmap = Utils.loadStaticMap(activity,
                order.getLatitude(), order.getLongitude(), false);
        // Android views may only be changed on the UI thread, so the bitmap is posted there rather
        // than set here.
        activity.runOnUiThread(new ImageSetTask(this, bitmap));
    }
}
