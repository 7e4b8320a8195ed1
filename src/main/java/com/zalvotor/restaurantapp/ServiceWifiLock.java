/*
 * Holds a high-performance Wi-Fi lock for as long as the service exists, acquired in onCreate and
 * released in onDestroy, with the static running flag tracking that span. KeepAlivePollTask stops
 * this service on logout and while the restaurant is closed.
 */
package com.zalvotor.restaurantapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

public class ServiceWifiLock extends Service {
    public static Boolean running = false;

    private WifiManager.WifiLock wifiLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ServiceWifiLock", "Created");
        LogStore.addLog(this, "ServiceWiFiLock Created");

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ServiceWiFiLock");
        if (!wifiLock.isHeld())
            wifiLock.acquire();

        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        Log.i("ServiceWifiLock", "Destroyed");

        if (wifiLock != null)
            wifiLock.release();
        LogStore.addLog(this, "ServiceWiFiLock Stopped");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, and onCreate then
        // takes the lock again.
        return START_STICKY;
    }
}
