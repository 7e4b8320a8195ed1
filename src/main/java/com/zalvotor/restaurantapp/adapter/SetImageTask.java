package com.zalvotor.restaurantapp.adapter;

import android.graphics.Bitmap;

/**
 * Runs on the UI thread and sets the loaded bitmap on the task's ImageView, unless the row has
 * since been bound to another restaurant.
 */
class SetImageTask implements Runnable {
  final RestaurantImageTask task;
  final Bitmap bitmap;

  SetImageTask(RestaurantImageTask task, Bitmap bitmap) {
    this.task = task;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    if (task.imageView.getTag() == task.restaurant)
      task.imageView.setImageBitmap(bitmap);
  }
}
