/*
 * Keeps a ring sound repeating while orders are pending, holding a partial wake lock for the
 * service's whole life. onCreate loads the sound into a SoundPool. RingerLoadListener then calls
 * rescheduleRingTimer, which picks the interval from the pending level and starts a Timer running
 * RingerTimerTask. Each ring goes through playRing, which falls back to a MediaPlayer when the
 * pool cannot play. onDestroy releases the lock, the timer and both players.
 */
package com.zalvotor.restaurantapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.notify.PendingOrdersLevel;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.Timer;

public class ServiceRinger extends Service {
    /**
     * True from onStartCommand until onDestroy; static, so other components can check it without
     * binding.
     */
    public static Boolean running = false;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    //ringtones play section
    private SoundPool soundPool = null;
    private int soundId = -1;
    Handler handler = null;

    /**
     * Set from the SoundPool load callback; playRing uses it to choose between SoundPool and the
     * MediaPlayer fallback.
     */
    boolean loaded = false;

    MediaPlayer player = null;

    Timer timer = null;
    /**
     * Also read by RingerTimerTask to detect a change of level; holds 5000 until the first
     * reschedule.
     */
    int ringIntervalMs = 5000;

    /**
     * Cancels any existing timer first so only one runs at a time. With no pending orders it stops
     * the service and creates no timer; otherwise the new timer rings immediately (delay 0) and
     * then at the chosen interval.
     */
    public void rescheduleRingTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        PendingOrdersLevel ordersState = Utils.getPendingOrdersState(this);

        if (ordersState == PendingOrdersLevel.ORDERS_PENDING_LOW)
            ringIntervalMs = 10000;
        else if (ordersState == PendingOrdersLevel.ORDERS_PENDING_NORMAL)
            ringIntervalMs = 5000;
        else if (ordersState == PendingOrdersLevel.ORDERS_PENDING_URGENT)
            ringIntervalMs = 2000;
        else {
            stopSelf();
        }

        if (ordersState != PendingOrdersLevel.ORDERS_NOT_PENDING) {
            timer = new Timer();
            timer.schedule(new RingerTimerTask(this), 0, ringIntervalMs);
        }
    }

    void playRing() {
        int streamId = 0;
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Outside a call, the music stream is raised to its maximum volume before playing.
        if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL)
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        if (loaded) {
            // During a call the sound plays at 0.2 volume per channel, otherwise at 0.5, with no
            // loop and at normal rate.
            if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL)
                streamId = soundPool.play(soundId, 0.2f, 0.2f, 100, 0, 1.0f);
            else
                streamId = soundPool.play(soundId, 0.5f, 0.5f, 100, 0, 1.0f);
        }
        LogStore.addLog(this, "RingPlay: SoundLoaded=" + loaded + " StreamId=" + streamId);
        // SoundPool.play returns 0 on failure, so an unloaded sound or a failed play falls back to
        // MediaPlayer.
        if ((loaded == false) || (streamId == 0)) playBackupRing(); //if failed to play with sound pool - use media player backup method
    }

    void playBackupRing() {

        if (player != null) { //release previous media player to avoid memory leaks
            player.reset();
            player.release();
        }

        player = MediaPlayer.create(this, R.raw.my_sound);
        player.start();

        LogStore.addLog(this, "RingPlay: MediaPlayer backup play.");
    }

    //ringtones play section (ends)

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceLoopWakeLock");
        // Acquired once here and released in onDestroy, so the CPU stays awake for as long as the
        // service exists.
        wakeLock.acquire();

        //init ringtones section
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The listener is set before load so that the completion callback, which starts the ring
        // timer, reaches it; the pool plays at most one stream.
        soundPool.setOnLoadCompleteListener(new RingerLoadListener(this));
        soundId = soundPool.load(this, R.raw.my_sound, 1);

        Log.i("ServiceRinger", "Created");
    }

    @Override
    public void onDestroy() {
        running = false;
        Log.i("ServiceRinger", "Destroyed");

        wakeLock.release();
        if (timer != null)
            timer.cancel();
        soundPool.release();
        if (player != null)
            player.release();

        super .onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        handler = new Handler();
        Log.i("ServiceRinger", "Is Started");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
