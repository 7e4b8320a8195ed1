/*
 * Runnable that puts a loaded bitmap into the image view of the OrderImageLoadTask that created
 * it.
 */
package com.zalvotor.restaurantapp.activity;

import android.graphics.Bitmap;

class ImageSetTask implements Runnable {

    final OrderImageLoadTask parent;
    final Bitmap bitmap;

    ImageSetTask(OrderImageLoadTask parent, Bitmap bitmap) {
        this.parent = parent;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        parent.imageView.setImageBitmap(bitmap);
    }

}
