/*
 * Sizes the two images of a WifiImageResizeTask to the screen width minus padding on both sides,
 * with a fixed aspect ratio. It changes views, so the task posts it to the UI thread.
 */
package com.zalvotor.restaurantapp.activity;

import android.graphics.Point;
import android.view.ViewGroup;

import com.cake.order.merchant.R;

class ImageResizeRunnable implements Runnable {
    final WifiImageResizeTask task;

    ImageResizeRunnable(WifiImageResizeTask taskInstance) {
        task = taskInstance;
    }

    @Override
    public void run() {

        ViewGroup.LayoutParams firstImageParams = task.firstImage.getLayoutParams();
        ViewGroup.LayoutParams secondImageParams = task.secondImage.getLayoutParams();

        Point size = new Point();
        task.activity.getWindowManager().getDefaultDisplay().getSize(size);

        int widthPixels = size.x;

        int rightLeftPadding = task.activity.getResources().getDimensionPixelOffset(R.dimen.accept_reject_padding);
        int imageParamsWidth = widthPixels - (2 * rightLeftPadding);
        // Integer math truncates the height; e.g. a 1080 px wide screen with 40 px padding gives
        // width 1000 and height 383000 / 500 = 766.
        int imageParamsHeight = (imageParamsWidth * 383) / 500;

        firstImageParams.width = imageParamsWidth;
        firstImageParams.height = imageParamsHeight;
        secondImageParams.width = imageParamsWidth;
        secondImageParams.height = imageParamsHeight;

        task.firstImage.setLayoutParams(firstImageParams);
        task.secondImage.setLayoutParams(secondImageParams);

        task.firstImage.requestLayout();
        task.secondImage.requestLayout();
    }
}
