/*
 * Gets a push token from the instance ID API, using the sender id from string resources. A new
 * token is saved as register_id in LoginSharedPreferences. It is then sent to the server if a
 * restaurant login token is stored, and passed to Intercom if a user login token is stored.
 * IntentService runs onHandleIntent on a worker thread, so the blocking token request is allowed
 * here.
 */
package com.zalvotor.restaurantapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cake.order.merchant.R;
import com.google.android.gms.iid.a;
import com.zalvotor.restaurantapp.notify.IntercomHelper;
import com.zalvotor.restaurantapp.notify.Utils;

public class GCMRegistrationIntentService extends IntentService {

    private Context applicationContext = null;
    private SharedPreferences sharedPreferences = null;
    private String loginToken = "";
    private String restaurantLoginToken = "";

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("GCMRegistrationIntentService", "GCM Registration onHandleIntent");
        String token = null;

        applicationContext = getApplicationContext();
        // Both login tokens are read again on every intent, so a login or logout since the last
        // run decides which follow-up calls are made.
        sharedPreferences = applicationContext.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        loginToken = sharedPreferences.getString("LoginToken", "");
        restaurantLoginToken = sharedPreferences.getString("RestaurantLoginToken", "");
        try {
            a instanceID = a.c(this);
            token = instanceID.a(getString(R.string.gcm_defaultSenderId), "GCM", null);

            Log.i("GCMRegistrationIntentService", "GCM Registration Token: " + token);

        } catch (Exception e) {
            // Any failure leaves token null, which skips storing the token and all later
            // registration steps.
            Log.d("GCMRegistrationIntentService", "Failed to complete token refresh", e);
        }

        // A null or empty token leaves the previously stored register_id unchanged.
        if (!(token == null || token.equals(""))) {
            //Store registered push token in the shared preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("register_id", token);
            // commit writes synchronously, so the value is saved before the server and Intercom
            // calls below run.
            editor.commit();

            //Send registered push token to the server
            if (!restaurantLoginToken.isEmpty())
                Utils.registerPushToken(applicationContext);

            //Register to the Intercom
            if (!loginToken.isEmpty())
                IntercomHelper.setupIntercom(token);
        }
    }

}
