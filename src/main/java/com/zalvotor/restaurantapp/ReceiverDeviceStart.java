/*
 * Whenever its broadcast arrives, replaces any earlier alarm with a repeating RTC_WAKEUP alarm.
 * The alarm sends a broadcast to ReceiverStartPollService, first at the current time and then
 * every 60 seconds.
 */
package com.zalvotor.restaurantapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class ReceiverDeviceStart extends BroadcastReceiver {
    public ReceiverDeviceStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ReceiverDeviceStart", "Received");
        Calendar cal = Calendar.getInstance();
        Intent startPollServiceIntent = new Intent(context, ReceiverStartPollService.class);

        // The same request code 1 and the same target intent produce a PendingIntent that matches
        // the earlier one. This lets the cancel below remove an existing alarm instead of stacking
        // a second one.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 1, startPollServiceIntent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Start the service every 60 sec
        alarm.cancel(pintent);
        // The first trigger is the current time, so the alarm fires at once. The interval is 60 *
        // 1000 = 60000 ms.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60 * 1000, pintent);
    }

}
