/*
 * Stand-in for Google Play services' InstanceID (not served here). Play services hands each
 * install a push token; here the token is made once per install (random) and kept in the app's
 * SharedPreferences file PREFS under key TOKEN, so every later call gives the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;

public class a {

    /** SharedPreferences file that holds this install's token. */
    public static final String PREFS = "gms_instance_id";
    /** Key of the token in PREFS. */
    public static final String TOKEN = "token";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    private a(Context context) {
        this.context = context;
    }

    /** The instance for this app. */
    public static a c(Context context) {
        Context app = context.getApplicationContext();
        return new a(app != null ? app : context);
    }

    /**
     * This install's token. The sender, scope and options do not change it: the stand-in has one
     * token per install.
     */
    public String a(String sender, String scope, Bundle options) {
        synchronized (a.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                // Made locally: 24 random bytes give 48 hex characters, while Play services
                // fetches the token from its servers and can throw IOException.
                byte[] bytes = new byte[24];
                RANDOM.nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    hex.append(String.format("%02x", b));
                }
                token = hex.toString();
                prefs.edit().putString(TOKEN, token).commit();
            }
            return token;
        }
    }
}
