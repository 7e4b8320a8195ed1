/*
 * Checks the keep-alive polling cycle against a local backend. A boot broadcast arms a repeating
 * RTC_WAKEUP alarm whose PendingIntent starts ServiceKeepAlivePolling; one pass then records a
 * heartbeat, fetches the waiting order, starts ServiceWifiLock and stops itself. setUp signs in,
 * injects a sticky battery broadcast and an active Wi-Fi network, and clears the static running
 * flag and LocalDatabase so no earlier state leaks in. Every pass is driven through runPass, which
 * creates the service, delivers one start command and returns only once the service has called
 * stopSelf. The other tests cover closing hours moving the alarm, logout cancelling it,
 * MainActivity arming it, and Wi-Fi recovery when offline.
 */
package com.zalvotor.restaurantapp;

import static com.zalvotor.restaurantapp.AppTestSupport.backend;
import static com.zalvotor.restaurantapp.AppTestSupport.signIn;
import static com.zalvotor.restaurantapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.notify.Utils;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/** Boot and the one-minute alarm start the keep-alive pass, which polls and stops itself. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private Application app;
    private BackendServer server;
    private String token;
    private AlarmManager alarms;
    /**
     * Preferences the pass writes its battery reading and heartbeat counter to; the tests read
     * them back after a pass.
     */
    private SharedPreferences heartbeats;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = backend();
        // The returned token identifies the backend session whose heartbeat count the tests query
        // for restaurant 101.
        token = signIn(app, "maria@bellavista.com", "bella123", 101);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        heartbeats = app.getSharedPreferences("PollHeartbeatsPrefs", Context.MODE_PRIVATE);
        // The device reports its battery and is on Wi-Fi.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi network is what makes a pass start ServiceWifiLock; the last test swaps
        // in mobile to see it stopped instead.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so no test begins with a pass already marked as running; the main-screen test
        // sets it itself to block arming the alarm.
        ServiceKeepAlivePolling.running = false;
        LocalDatabase.reset();
    }

    /** Runs the keep-alive service from its start intent until its pass has stopped it. */
    private ServiceController<ServiceKeepAlivePolling> runPass(Intent start) {
        // Start flags 0 and start id 1: a single first start, as the alarm would deliver it.
        ServiceController<ServiceKeepAlivePolling> controller =
                Robolectric.buildService(ServiceKeepAlivePolling.class, start).create().startCommand(0, 1);
        // The pass ends on its own, so this waits up to 10000 ms for the shadow to record stopSelf
        // before the caller inspects its effects.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), 10000);
        return controller;
    }

    @Test
    public void bootAlarmRunsTheKeepAlivePass() throws Exception {
        // Placed before boot so the pass has an order to fetch; its id is looked up locally
        // further down.
        int placed = server.placeOrder("live", 101, new JSONObject()).getInt("id");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver on the main looper so the alarm exists before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 60_000 ms is the one-minute repeat between keep-alive passes.
        assertEquals(60_000L, alarm.interval);

        // Firing the alarm's PendingIntent is what starts the service; the start intent is then
        // taken from the shadow application.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServiceKeepAlivePolling.class.getName(), start.getComponent().getClassName());
        ServiceController<ServiceKeepAlivePolling> pass = runPass(start);

        // The wake lock is still held after stopSelf; only destroying the service releases it, as
        // checked at the end.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(ServiceKeepAlivePolling.running);
        // Battery level 37 on scale 50 from setUp gives 37 / 50 × 100 = 74.0 percent.
        assertEquals(74.0f, heartbeats.getFloat("battery_percent", -1), 0f);
        assertEquals(1, heartbeats.getLong("HeartbeatsCounter", 0));
        // One pass sends exactly one heartbeat, counted both locally and on the server session.
        assertEquals(1, server.session("live", token).getInt("heartbeats"));
        assertEquals("Status: Ready", String.valueOf(shadowOf(shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1)).getContentText()));
        // Fetching the order can finish after the pass has stopped, hence a separate wait of up to
        // 5000 ms.
        waitFor(() -> LocalDatabase.getInstance(app).getOrder(placed) != null, 5000);

        // The pass may start other services too; skip ahead to the one for ServiceWifiLock.
        Intent wifiLockStart = shadowOf(app).getNextStartedService();
        while (!wifiLockStart.getComponent().getClassName().equals(ServiceWifiLock.class.getName())) {
            wifiLockStart = shadowOf(app).getNextStartedService();
        }
        // Only created, not started: the lock is taken on create and dropped on destroy, as the
        // two counts show.
        ServiceController<ServiceWifiLock> wifiLock = Robolectric.buildService(ServiceWifiLock.class, wifiLockStart).create();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        wifiLock.destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        pass.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(ServiceKeepAlivePolling.running);
    }

    @Test
    public void closedRestaurantMovesTheAlarmAndLogoutCancelsIt() throws Exception {
        // The restaurant closes for 3_600_000 ms (one hour), which makes the pass move the alarm
        // instead of polling.
        Utils.saveClosingHours(app, 3_600_000L);
        long before = System.currentTimeMillis();
        runPass(new Intent(app, ServiceKeepAlivePolling.class));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Worked example: one hour minus 180_000 ms (three minutes) puts the next alarm 57 minutes
        // after the pass; ±1000 ms absorbs the time the pass took.
        long expected = before + 3_600_000L - 180_000L;
        assertTrue(alarm.triggerAtTime <= expected + 1000 && alarm.triggerAtTime >= expected - 1000);
        assertEquals(60_000L, alarm.interval);
        assertEquals(ServiceWifiLock.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A pass during closing hours sends no heartbeat.
        assertEquals(0, server.session("live", token).getInt("heartbeats"));

        // An empty token stands for logged out, and -1 removes the closing hours, so the next pass
        // only has the login to go by.
        Utils.setRestaurantLoginToken(app, "");
        Utils.saveClosingHours(app, -1);
        // Drops earlier start records so the following checks only see what this pass did.
        shadowOf(app).clearStartedServices();
        runPass(new Intent(app, ServiceKeepAlivePolling.class));
        // A logged-out pass cancels the repeating alarm and also stops ServiceWifiLock.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(ServiceWifiLock.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Still logged out when the restaurant closes again: the pass sets no new alarm.
        Utils.saveClosingHours(app, 3_600_000L);
        runPass(new Intent(app, ServiceKeepAlivePolling.class));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void mainScreenArmsTheAlarmUnlessThePassIsRunning() {
        // With a pass marked as running, opening the main screen must leave the alarm unset.
        ServiceKeepAlivePolling.running = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        ServiceKeepAlivePolling.running = false;
        // Once the flag is cleared, a refresh arms the one-minute alarm aimed at
        // ReceiverStartPollService.
        main.onRefresh();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(60_000L, alarm.interval);
        assertEquals(ReceiverStartPollService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void offlineWakesTheWifiAndMobileDropsTheWifiLock() {
        // Created but never started, so wakeUpWifi can be called on its own without running a
        // pass.
        ServiceKeepAlivePolling polling = Robolectric.buildService(ServiceKeepAlivePolling.class).create().get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Wi-Fi switched off: the call turns it back on and returns false.
        assertFalse(polling.wakeUpWifi());
        assertTrue(wifi.isWifiEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Wi-Fi enabled but disconnected now makes the call return true.
        assertTrue(polling.wakeUpWifi());

        // With mobile as the active network, creating the service stops ServiceWifiLock.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(ServiceKeepAlivePolling.class).create();
        assertEquals(ServiceWifiLock.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
