/*
 * Stand-in for Google Play services' InstanceIDListenerService (not served here). Play services
 * starts it when the install's token must be refreshed; here a run starts the subclass
 * (GCMInstanceIDListenerService) itself. Each start calls b(), the refresh hook, on the main
 * thread, then the service stops.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class b extends Service {

    /** The token-refresh hook; does nothing unless overridden. */
    public void b() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        b();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
