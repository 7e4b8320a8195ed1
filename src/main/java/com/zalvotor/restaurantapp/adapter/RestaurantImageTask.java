/*
 * Loads a static map bitmap for a restaurant's coordinates on a background thread. It then posts a
 * SetImageTask to the UI thread of the adapter's context, which must be an Activity for the cast
 * to succeed, to place the bitmap on the row's ImageView.
 */
package com.zalvotor.restaurantapp.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalvotor.restaurantapp.model.Restaurant;
import com.zalvotor.restaurantapp.notify.Utils;

class RestaurantImageTask implements Runnable {
  final RestaurantAdapter adapter;
  final Restaurant restaurant;
  final ImageView imageView;

  RestaurantImageTask(RestaurantAdapter adapter, Restaurant restaurant, ImageView imageView) {
    this.adapter = adapter;
    this.restaurant = restaurant;
    this.imageView = imageView;
  }

  @Override
  public void run() {
    Bitmap staticMapBitmap = Utils.loadStaticMap(adapter.context, restaurant.getLatitude(),
            restaurant.getLongitude(), true);

    Activity activity = (Activity) adapter.context;
    // Views can be changed only on the UI thread, so the bitmap is handed back there rather than
    // set from this thread.
    activity.runOnUiThread(new SetImageTask(this, staticMapBitmap));
  }
}
