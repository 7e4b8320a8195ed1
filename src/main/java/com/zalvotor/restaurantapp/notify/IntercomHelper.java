package com.zalvotor.restaurantapp.notify;

import com.cake.order.merchant.R;

import io.intercom.android.sdk.Intercom;

public class IntercomHelper {

    /**
     * Passes pushToken to Intercom's GCM setup, with the app icon for its notifications.
     */
    public static void setupIntercom(String pushToken) {
        Intercom.client().setupGCM(pushToken, R.drawable.app_icon);
    }
}
