/*
 * Runs one pass of the keep-alive polling service and then stops that service. After logout it
 * cancels the repeating start alarm, stops the Wi-Fi lock service and ends. Otherwise it
 * re-registers with GCM every 720th pass and stores the battery percentage. It then bumps a pass
 * counter kept in multi-process preferences and starts an order poll when the server reports new
 * orders. When the next opening is more than 5 minutes away, it moves the alarm to 3 minutes
 * before opening.
 */
package com.zalvotor.restaurantapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvotor.restaurantapp.notify.Utils;

import java.util.Calendar;
import java.util.TimerTask;

class KeepAlivePollTask extends TimerTask {

    final ServiceKeepAlivePolling polling;

    KeepAlivePollTask(ServiceKeepAlivePolling polling) {
        this.polling = polling;
    }

    @Override
    public void run() {
        Log.i("Thread 1 min in Service", "Another run");
        LogStore.addLog(polling, "Service Main Work - Start");

        SharedPreferences preferences = polling.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        String loginToken = preferences.getString("RestaurantLoginToken", "");
        // After logout the alarm is cancelled, the Wi-Fi lock service is stopped and the pass ends.
        if (loginToken.isEmpty()) {
            Intent startPollServiceIntent = new Intent(polling, ReceiverStartPollService.class);
            // Request code 1 and this intent must match the alarm's PendingIntent for cancel to
            // remove it; the same pair is used below and in ServiceOrder.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(polling, 1, startPollServiceIntent, 0);

            AlarmManager alarmManager = (AlarmManager) polling.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            LogStore.addLog(polling, "App is LoggedOut - Cancel All Alarms");

            Intent stopWifiLockIntent = new Intent(polling, ServiceWifiLock.class);
            polling.stopService(stopWifiLockIntent);
            polling.stopSelf();
            return;
        }

        // With the 60 000 ms alarm repeat set below, 720 passes span twelve hours.
        int halfDayCounter = 720;

        SharedPreferences prefs = polling.getSharedPreferences("PollHeartbeatsPrefs", Context.MODE_MULTI_PROCESS);
        Long mCounter = prefs.getLong("HeartbeatsCounter", 0);
        // The stored counter defaults to 0, so the first pass registers, and after that passes
        // 720, 1440 and so on do.
        if (mCounter % halfDayCounter == 0) {
            LogStore.addLog(polling, "Half day GCM Register");
            Intent gcmRegisterIntent = new Intent(polling, GCMRegistrationIntentService.class);
            polling.startService(gcmRegisterIntent);
        }

        // store the current battery level
        Intent batteryIntent = polling.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // registerReceiver with a null receiver returns the last sticky battery broadcast without
        // registering anything; a missing scale reads as 0 and skips the write.
        int level = batteryIntent.getIntExtra("level", 0);
        int scale = batteryIntent.getIntExtra("scale", 0);
        if (level >= 0 && scale > 0) {
            // The division is done in integers before widening to float: level 37 and scale 150
            // give 3700/150 = 24, not 24.67.
            float batteryPct = level * 100 / scale;
            prefs.edit().putFloat("battery_percent", batteryPct).commit();
        }

        mCounter++;
        // Wraps to 0 instead of overflowing, which also makes the next pass a registration pass.
        if (mCounter == Long.MAX_VALUE) mCounter = 0L;

        // commit writes synchronously, so the new count is stored before the pass goes on.
        prefs.edit().putLong("HeartbeatsCounter", mCounter).commit();

        Boolean mChanged = false;
        // checkNewOrders runs on this timer thread; when it reports new orders, the poll task runs
        // on the shared thread pool and is not awaited.
        if (polling.checkNewOrders()) {
            LogStore.addLog(polling, "New orders detected on SERVER");
            OrderPollingTask task = new OrderPollingTask(polling, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mChanged);

        }

        long millisUntilReopen = Utils.getTimeToOpen(polling);
        // Long.MAX_VALUE from Utils becomes -1, which keeps the closed-restaurant branch below
        // from running.
        if (millisUntilReopen == Long.MAX_VALUE)
            millisUntilReopen = -1;

        // For example, 20 minutes to opening gives a first alarm at now plus 17 minutes, then one
        // every 60 s. Within 5 minutes of opening, or with no opening time, the existing alarm is
        // left as it is.
        if (millisUntilReopen > 5 * 60 * 1000) {
            Calendar startPollServiceCalendar = Calendar.getInstance();

            Intent startPollServiceIntent = new Intent(polling, ReceiverStartPollService.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(polling, 1, startPollServiceIntent, 0);

            AlarmManager alarmManager = (AlarmManager) polling.getSystemService(Context.ALARM_SERVICE);

            //delete old alerts/alarms
            alarmManager.cancel(pendingIntent);

            //set new repeating alarm, 3 minutes before the restaurant opens
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startPollServiceCalendar.getTimeInMillis() + millisUntilReopen - 3 * 60 * 1000, 60000L, pendingIntent);

            LogStore.addLog(polling, "Restaurant is CLOSED");
            LogStore.addLog(polling, millisUntilReopen + " mls till open");
            LogStore.addLog(polling, "Cancel all Alarms");
            LogStore.addLog(polling, "Set Alarm in: " + (startPollServiceCalendar.getTimeInMillis() + millisUntilReopen - 3 * 60 * 1000) + "mls");

            LogStore.addLog(polling, "Service STOP");
            Intent stopWifiLockIntent = new Intent(polling, ServiceWifiLock.class);
            polling.stopService(stopWifiLockIntent);

            polling.stopSelf();

        }

        LogStore.addLog(polling, "Service Main Work Stop");
        LogStore.addLog(polling, "Service STOP");

        polling.stopSelf();
    }
}
