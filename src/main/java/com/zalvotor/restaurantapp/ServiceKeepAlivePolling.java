/*
 * A sticky background service that holds a partial CPU wake lock from onCreate until onDestroy. It
 * starts or stops ServiceWifiLock depending on whether mobile data is connected. Each start
 * schedules one KeepAlivePollTask on a new Timer. With no connection at all, that task is delayed
 * 40 seconds and a KeepAlivePollingRunnable thread is also started. checkNewOrders and wakeUpWifi
 * are package-visible helpers: the first queries the server for orders not yet retrieved and
 * refreshes the status notification, and the second tries to restore Wi-Fi. The static running
 * flag is true between onStartCommand and onDestroy.
 */
package com.zalvotor.restaurantapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.zalvotor.restaurantapp.notify.Utils;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceKeepAlivePolling extends Service {
    /**
     * Static, so it can be read without a service instance.
     */
    public static Boolean running = false;
    Handler handler = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private Thread pollingThread = null;
    private long delayMillis = 0;

    public ServiceKeepAlivePolling() {
    }


    /**
     * Returns true only when the request gets a 200 response whose body contains "entries" and
     * whose count field is above 0. Every other path returns false, including send or parse
     * failures and skipped polls.
     */
    final Boolean checkNewOrders() {
        Boolean ordersRetrieved = false;
        SharedPreferences pref = getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        String restaurantLoginToken = pref.getString("RestaurantLoginToken", "");

        long time_to_open = Utils.getTimeToOpen(this);
        // Both bounds are exclusive. A value of 90000 resets the cell id, while 100, 120000 or 0
        // do not.
        if (time_to_open > 100 && time_to_open < 120000) // between 100 ms and 2 minutes
        {
            LogStore.addLog(this, "Restaurant will open in ~2 min");

            LogStore.addLog(this, "Reset CellID");
            // Reset CellID
            SharedPreferences sharedPreferences = getSharedPreferences("PollHeartbeatsPrefs", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("cell_id", "reset_CID_before_open");
            editor.commit();

            Utils.checkCellIdChange(this);
        }

        // Polling needs a restaurant login token and a time_to_open below 1, such as 0 or a
        // negative value. Otherwise the else branch only updates the status notification with
        // (false, true).
        if (!restaurantLoginToken.isEmpty() && (time_to_open < 1)) {
            String registerId = pref.getString("register_id", "");
            // Wi-Fi must be connected. The poll is also skipped when mobile is connected and
            // register_id is empty; for example, Wi-Fi on, mobile on and no register_id means no
            // query.
            if (
                    !(Utils.isMobileConnected(this) && registerId.contentEquals("")) &&
                            Utils.isWifiConnected(this)
            ) {
                LogStore.addLog(this, "Query for NEW orders");

                int orders_count = 0;
                final String baseUrl = Utils.getBaseUrl(this);

                // Only the count field of the response is read below.
                final String url = baseUrl + "order?filter_by=not_retrieved&limit=1";
                RestClient client = new RestClient();
                client.setUrl(url);
                client.addHeader("Authorization", restaurantLoginToken);

                // A failed send is only logged. The status code check below then decides whether
                // the body is used.
                try {
                    client.send(HttpMethod.GET);
                } catch (Exception e) {
                    Log.i("ServiceHeartbeatPollTask", " Execute exception - POLL");
                    e.printStackTrace();
                }
                if (client.getStatusCode() == 200) {
                    Log.i("ServicePolling", "New Polling - Response OK");
                    // A quick text check before JSON parsing. If parsing fails, orders_count stays
                    // 0 and the result stays false.
                    if (client.getResponseBody().contains("entries")) {
                        try {
                            JSONObject data = new JSONObject(client.getResponseBody());
                            orders_count = data.getInt("count"); //size of order list
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (orders_count > 0) ordersRetrieved = true;
                    }
                }
                // The heartbeat is sent after every query attempt, whatever the response was, but
                // only inside this Wi-Fi branch.
                Utils.doHeartbeat(this);
            }

            // Mobile-only connections get (false, false) and no connection gets (false, true),
            // each followed by a cell id check. When Wi-Fi is connected, nothing more happens
            // here.
            if (!Utils.isWifiConnected(this) && Utils.isMobileConnected(this)) {
                LogStore.addLog(this, "Service - Device is on mobile - update StatusNotification - CheckCellID");
                Utils.updateStatusNotification(this, false, false);
                Utils.checkCellIdChange(this);
            } else {
                if (!Utils.isWifiConnected(this) && !Utils.isMobileConnected(this)) {
                    LogStore.addLog(this, "Service - Device has NO connection - update StatusNotification - CheckCellID");
                    Utils.updateStatusNotification(this, false, true);
                    Utils.checkCellIdChange(this);
                }
            }
        } else
            Utils.updateStatusNotification(this, false, true);

        return ordersRetrieved;
    }

    /**
     * Returns true when Wi-Fi is enabled, whether it is already connected or a reconnect was just
     * attempted. Returns false when Wi-Fi was disabled or disabling and enabling has only been
     * requested.
     */
    final boolean wakeUpWifi() {
        boolean returnResult = false;
        LogStore.addLog(this, "Service - WakeUp Wifi");
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        int wifiState = wifiManager.getWifiState();
        // isWifiEnabled alone is not relied on, because the explicit state check also sends the
        // DISABLING and DISABLED states to the force-enable branch.
        if (wifiManager.isWifiEnabled() && (wifiState != WifiManager.WIFI_STATE_DISABLING && wifiState != WifiManager.WIFI_STATE_DISABLED)) {
            if (!mWifi.isConnectedOrConnecting())
            {
                LogStore.addLog(this, "Service - Wifi is disconnected - ping Router");
                wifiManager.pingSupplicant();

                try {
                    // The off and on toggle is tried only in the fully ENABLED state. A
                    // SecurityException is swallowed, so the reconnect sequence below still runs.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        LogStore.addLog(this, "Service - ForceDisable-Enable Wifi");
                        wifiManager.setWifiEnabled(false);
                        wifiManager.setWifiEnabled(true);
                    }
                } catch (SecurityException ex) {
                }

                // The steps run in this order: drop the current association, scan, then
                // reassociate and reconnect.
                LogStore.addLog(this, "Service - Wifi - disconnect - scan - reassociate - reconnect");
                wifiManager.disconnect();
                wifiManager.startScan();
                wifiManager.reassociate();
                wifiManager.reconnect();
                returnResult = true;
            } else {
                returnResult = true;
            }
        } else {
            LogStore.addLog(this, "Service - ForceStart Wifi");
            wifiManager.setWifiEnabled(true);
            returnResult = false;
        }
        return returnResult;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogStore.addLog(this, "------------------------");
        LogStore.addLog(this, "ServiceCreated");

        LogStore.addLog(this, "Set CPU WakeLock");
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is acquired
        // without a timeout and held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceLoopWakeLock");
        wakeLock.acquire();

        // With no connection at all, mobile is not connected, so ServiceWifiLock is started in
        // that case too.
        if (Utils.isMobileConnected(this))
            stopService(new Intent(this, ServiceWifiLock.class));
        else
            startService(new Intent(this, ServiceWifiLock.class));

        Log.i("ServiceKeppAlivePolling", "Created");
    }

    @Override
    public void onDestroy() {
        // Cleared first, so readers of running see the service as stopped before the wake lock is
        // released.
        running = false;
        Log.i("ServiceKeppAlivePolling", "Destroyed");

        LogStore.addLog(this, "Delete CPU Wakelock");
        wakeLock.release();
        LogStore.addLog(this, "Service STOPPED");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // onStartCommand runs on the main thread, so this Handler is bound to the main looper.
        handler = new Handler();
        Log.i("ServiceKeppAlivePolling", "Is Started");

        Boolean isWifiConnected = Utils.isWifiConnected(this);
        Boolean isDataConnected = Utils.isMobileConnected(this);
        LogStore.addLog(this, "WifiConnected: " + isWifiConnected);
        LogStore.addLog(this, "DataConnected: " + isDataConnected);

        // Reset on every start, so a start with a connection polls right away even after an
        // earlier start had set 40 seconds.
        delayMillis = 0;

        // Without any connection, start the polling thread and delay the first poll
        if (!isDataConnected && !isWifiConnected) {
            // 40 * 1000 = 40000 ms before the first poll.
            delayMillis = 40 * 1000;
            pollingThread = new Thread(new KeepAlivePollingRunnable(this));
            pollingThread.start();
        }

        // A new Timer is created on each start, and the task runs once after delayMillis, which is
        // 0 or 40000.
        Timer timerPolling = new Timer();
        timerPolling.schedule(new KeepAlivePollTask(this), delayMillis);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }
}
