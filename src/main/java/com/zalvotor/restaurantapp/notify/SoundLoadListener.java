/*
 * Plays a sound once SoundPool finishes loading it, at the volume captured at construction unless
 * the audio mode is in-call.
 */
package com.zalvotor.restaurantapp.notify;

import android.media.AudioManager;
import android.media.SoundPool;

final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    final AudioManager audioManager;
    final int soundId;
    final float volume;

    SoundLoadListener(AudioManager audioManager, int soundId, float volume) {
        this.audioManager = audioManager;
        this.soundId = soundId;
        this.volume = volume;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Play quietly during a call
        if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            // The arguments are left volume, right volume, priority 1, loop 0 (play once) and rate
            // 1.0, the same as in the branch below.
            soundPool.play(soundId, (float) 0.2, (float) 0.2, 1, 0, 1.0f);
        } else {
            soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        }
    }
}
