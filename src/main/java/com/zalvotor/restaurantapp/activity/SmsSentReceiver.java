/*
 * Turns the result code of an SMS-sent broadcast into a short toast on the owning activity's base
 * context. BaseActivity registers it for the SMS_SENT action only between onResume and onPause.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

class SmsSentReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    SmsSentReceiver(BaseActivity activityInstance) {
        super();
        activity = activityInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result code attached to this broadcast decides the message; each of the four listed
        // SmsManager errors has its own text, and any code not listed, including other errors,
        // shows no toast at all.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                Toast.makeText(activity.getBaseContext(), "SMS sent",
                        Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Toast.makeText(activity.getBaseContext(), "SMS Generic failure",
                        Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText(activity.getBaseContext(), "SMS No service",
                        Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Toast.makeText(activity.getBaseContext(), "SMS Null PDU",
                        Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Toast.makeText(activity.getBaseContext(), "SMS Radio off",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
