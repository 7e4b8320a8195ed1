/*
 * When b() is called, starts GCMRegistrationIntentService to obtain and store a fresh push token,
 * then logs that the token was refreshed.
 */
package com.zalvotor.restaurantapp;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.b;

public class GCMInstanceIDListenerService extends b{
    @Override
    public void b() {
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);

        Log.i("GCMInstanceIDListenerService", "GCM token refreshed.");
    }
}
