/*
 * Shows a short toast saying whether a delivery-report broadcast carried RESULT_OK or
 * RESULT_CANCELED; BaseActivity registers it for the SMS_DELIVERED action only while resumed.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class SmsDeliveredReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    SmsDeliveredReceiver(BaseActivity activityInstance) {
        super();
        activity = activityInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outcome comes from the broadcast's result code, not the intent; any other code shows
        // nothing.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                Toast.makeText(activity.getBaseContext(), "SMS delivered",
                        Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(activity.getBaseContext(), "SMS not delivered",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
