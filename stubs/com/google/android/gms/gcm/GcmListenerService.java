/*
 * Stand-in for Google Play services' GcmListenerService (not served here). Play services starts
 * the app's listener service with each push; here a run delivers a push the same way, by starting
 * the subclass (ServiceOrder) with the message's data as extras, e.g. a "default" string. Each
 * started intent is handed to onMessageReceived on one worker thread, in the order they came;
 * the sender is read from an optional "from" extra and left out of the data. The service stops
 * itself after the last one.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private ExecutorService worker;

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GcmListenerService");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        final Bundle data = extras == null ? new Bundle() : new Bundle(extras);
        final String from = data.getString("from");
        data.remove("from");
        worker.execute(() -> {
            try {
                onMessageReceived(from, data);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Messages already handed over still run; stopSelf(startId) only stops after the last.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
