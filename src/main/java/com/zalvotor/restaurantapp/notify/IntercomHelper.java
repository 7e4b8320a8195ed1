package com.zalvotor.restaurantapp.notify;

import com.cake.order.merchant.R;

import io.intercom.android.sdk.Intercom;

public class IntercomHelper {

    /**
     * Passes s to Intercom's GCM setup, with the app icon for its notifications.
     */
    public static void setupIntercom(String s) {
        Intercom.client().setupGCM(s, R.drawable.app_icon);
    }
}
