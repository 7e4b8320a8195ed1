/*
 * Timer task for ServiceRinger that rings only while the pending-orders level still matches the
 * interval the timer was built with: 10 s for low, 5 s for normal and 2 s for urgent. A change of
 * level cancels the timer and rebuilds it through rescheduleRingTimer, whose new timer fires at
 * once. Any other level cancels the timer and stops the service.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvotor.restaurantapp.notify.PendingOrdersLevel;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.TimerTask;

class RingerTimerTask extends TimerTask {

    final ServiceRinger ringer;

    RingerTimerTask(ServiceRinger ringer) {
        this.ringer = ringer;
    }

    @Override
    public void run() {
        SharedPreferences preferences = ringer.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        String loginToken = preferences.getString("RestaurantLoginToken", "");
        if (loginToken.isEmpty()) { // if restaurant is logged out deactivate the service
            ringer.timer.cancel();
            ringer.stopSelf();
        }
        PendingOrdersLevel pendingLevel = Utils.getPendingOrdersState(ringer);
        if (pendingLevel == PendingOrdersLevel.ORDERS_PENDING_LOW) {
            // Comparing the interval is how the task tells whether the level changed since the
            // timer was scheduled; if it did, the ring is left to the rebuilt timer's immediate
            // first run.
            if (ringer.ringIntervalMs == 10000)
                ringer.playRing();
            else {
                ringer.timer.cancel();
                ringer.rescheduleRingTimer();
            }
        }
        else if (pendingLevel == PendingOrdersLevel.ORDERS_PENDING_NORMAL) {
            if (ringer.ringIntervalMs == 5000)
                ringer.playRing();
            else {
                ringer.timer.cancel();
                ringer.rescheduleRingTimer();
            }
        }
        else if (pendingLevel == PendingOrdersLevel.ORDERS_PENDING_URGENT){
            if (ringer.ringIntervalMs == 2000)
                ringer.playRing();
            else {
                ringer.timer.cancel();
                ringer.rescheduleRingTimer();
            }
        }
        else {
            ringer.timer.cancel();
            ringer.stopSelf();
        }
    }
}
