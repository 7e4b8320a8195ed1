/*
 * Holds a ConnectivityWifiDataActivity and its two images for an ImageResizeRunnable. As a
 * TimerTask it runs on the Timer's background thread, so run only posts the resize to the
 * activity's UI thread.
 */
package com.zalvotor.restaurantapp.activity;

import android.widget.ImageView;

import java.util.TimerTask;

class WifiImageResizeTask extends TimerTask {
    final ConnectivityWifiDataActivity activity;

    final ImageView firstImage;
    final ImageView secondImage;

    WifiImageResizeTask(ConnectivityWifiDataActivity activityInstance,
                        ImageView firstImageInstance, ImageView secondImageInstance) {
        super();
        activity = activityInstance;
        firstImage = firstImageInstance;
        secondImage = secondImageInstance;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ImageResizeRunnable(this));
    }
}
