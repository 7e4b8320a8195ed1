/*
 * Checks application start-up in one pass. It checks the application class and the Intercom key,
 * and that the login form shows when nothing is stored. It then checks that stored user and
 * restaurant tokens with a restaurant id route LoginActivity straight to MainActivity. The
 * captured intent is finally used to build MainActivity, as the app would start it.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;


import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.LoginActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The application starts, the login form shows, a stored session routes to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnLoginFormAndRoutesStoredSessionToMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OrderApplication);
        // The Intercom client must already carry the key from resources, so it is configured at
        // application start.
        assertEquals(app.getString(R.string.intercom_api_key), Intercom.client().getApiKey());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.log_in_button).getVisibility());
        // With no stored session, the form stays up and no other screen is started.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // A user token, a restaurant token and a restaurant id together are the stored session
        // that should skip the form.
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("LoginToken", "user-token").putString("RestaurantLoginToken", "restaurant-token")
                .putInt("restaurant_id", 1).commit();
        LoginActivity routed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(routed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // LoginActivity finishes itself after routing, so back does not return to the form.
        assertTrue(routed.isFinishing());

        // Building MainActivity from the captured intent runs it with whatever extras the login
        // screen passed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNotNull(main.get().findViewById(R.id.list_view_main));
        assertTrue(!main.get().isFinishing());
    }
}
