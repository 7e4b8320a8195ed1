/*
 * The application class. attachBaseContext installs MultiDex before the base context is attached.
 * onCreate then initializes Intercom with an API key and app id taken from string resources, and
 * afterwards calls io.a.a.a.f.a with an object built from a chain of builder calls.
 */
package com.zalvotor.restaurantapp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.cake.order.merchant.R;

import io.intercom.android.sdk.Intercom;

public class OrderApplication extends Application {

    private void initIntercom() {
        Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id));
    }

    private void initFabric() {
        io.a.a.a.f.a(this,new com.a.a.b_2().a(new com.a.a.c.v().a(false).a()).a());
    }

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initIntercom();
        initFabric();
    }
}
