/*
 * Marks the ringer's sound as loaded when SoundPool reports completion, then starts the ring timer
 * through rescheduleRingTimer, so ringing only begins after loading.
 */
package com.zalvotor.restaurantapp;

import android.media.SoundPool;

class RingerLoadListener implements SoundPool.OnLoadCompleteListener {
    final ServiceRinger ringer;

    RingerLoadListener(ServiceRinger ringer){
        this.ringer = ringer;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
        ringer.loaded = true;

        ringer.rescheduleRingTimer();
    }
}
