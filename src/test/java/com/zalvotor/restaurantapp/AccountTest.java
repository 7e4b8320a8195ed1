/*
 * Robolectric tests for the account actions on MainActivity: showing the restaurant's details,
 * full logout and changing restaurant. Each test signs in through AppTestSupport, opens
 * MainActivity and waits until the server's restaurant data reaches the drawer. It then acts and
 * checks the next screen, the server's record of the session and which shared preferences survive.
 * prefs holds the login tokens and ids, and account holds the restaurant's details. setUp resets
 * RestaurantDatabase so one test's restaurants do not reach the next.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.LoginActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.MyAccountActivity;
import com.zalvotor.restaurantapp.activity.RestaurantListActivity;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The restaurant's details, full logout and change of restaurant. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private BackendServer server;
    private Context app;
    private SharedPreferences prefs;
    private SharedPreferences account;

    @Before
    public void setUp() {
        server = AppTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        account = app.getSharedPreferences("MyAccountPrefs", Context.MODE_PRIVATE);
        RestaurantDatabase.reset();
    }

    /** Opens the main screen and waits until the drawer shows the restaurant's name from the server. */
    private MainActivity openMain(String restaurantName) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.text_view_settings_restaurant_name);
        // The name arrives from an asynchronous request, so waiting on it means the details are
        // loaded before any check runs.
        AppTestSupport.waitFor(() -> restaurantName.equals(name.getText().toString()), 5000);
        return main;
    }

    /** The next screen started by the activity, checked to replace the whole task. */
    private static String nextScreen(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // CLEAR_TASK means Back cannot return to a screen of the ended session.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        return next.getComponent().getClassName();
    }

    private void assertRestaurantSessionEnded(String token) {
        // The server must record the session as ended by logout. The defaults "x" and 0 differ
        // from the cleared values, so a missing key fails the check.
        AppTestSupport.waitFor(() -> "logout".equals(server.session("live", token).optString("ended_by")), 5000);
        assertEquals("", prefs.getString("RestaurantLoginToken", "x"));
        assertEquals(-1, prefs.getInt("restaurant_id", 0));
    }

    @Test
    public void restaurantDetailsFillDrawerNameAndMyAccount() throws Exception {
        AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 101);
        MainActivity main = openMain("Bella Vista Trattoria");
        // The restaurant's timezone is kept in the account preferences.
        assertEquals("America/Los_Angeles", account.getString("timezone", ""));

        main.findViewById(R.id.layout_my_account).performClick();
        // Tapping My account starts MyAccountActivity, which is built from that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        MyAccountActivity screen = Robolectric.buildActivity(MyAccountActivity.class, next).setup().get();
        assertEquals("Bella Vista Trattoria",
                ((TextView) screen.findViewById(R.id.text_view_my_account_name)).getText().toString());
        assertEquals("120 Market St, San Francisco, CA",
                ((TextView) screen.findViewById(R.id.text_view_my_account_address)).getText().toString());
        assertEquals("+14155550101",
                ((TextView) screen.findViewById(R.id.text_view_my_account_phone)).getText().toString());
    }

    @Test
    public void logoutEndsSessionClearsDataAndOpensLogin() throws Exception {
        String token = AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 101);
        // An identified Intercom user gives logout an identity to clear.
        Intercom.client().registerIdentifiedUser(new Registration().withUserId("11").withEmail("maria@bellavista.com"));
        RestaurantDatabase.getInstance(app).loadRestaurants(
                "{\"restaurants\":[{\"id\":101,\"name\":\"Bella Vista Trattoria\",\"address\":\"120 Market St\"}]}");
        MainActivity main = openMain("Bella Vista Trattoria");

        // Full logout ends both the restaurant session and the user's. Both tokens and ids are
        // cleared, along with the account preferences, the user's container data (user id 11 in
        // the file name) and the Intercom identity.
        main.findViewById(R.id.button_logout).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        assertRestaurantSessionEnded(token);
        assertEquals("", prefs.getString("LoginToken", "x"));
        assertEquals(-1, prefs.getInt("user_id", 0));
        assertTrue(account.getAll().isEmpty());
        assertTrue(app.getSharedPreferences("RestaurantContainerData11", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(Intercom.client().getUserId());
    }

    @Test
    public void changeRestaurantGoesToListOnlyWithSeveralRestaurants() throws Exception {
        String token = AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 101);
        // With several restaurants, change restaurant leads to the list rather than to login.
        prefs.edit().putBoolean("has_multiple_restaurants", true).commit();
        MainActivity main = openMain("Bella Vista Trattoria");

        main.findViewById(R.id.button_settings_change_restaurant).performClick();
        assertEquals(RestaurantListActivity.class.getName(), nextScreen(main));
        assertRestaurantSessionEnded(token);
        // Only the restaurant session ends: the user token and user id 11 stay, while the account
        // details are cleared.
        assertNotEquals("", prefs.getString("LoginToken", ""));
        assertEquals(11, prefs.getInt("user_id", -1));
        assertTrue(account.getAll().isEmpty());

        // A single-restaurant user logged out of the restaurant (another device took it) goes to login
        token = AppTestSupport.signIn(app, "kenji@sakurasushi.ca", "sakura123", 103);
        prefs.edit().putBoolean("has_multiple_restaurants", false).commit();
        // Setting auto_logout before MainActivity starts makes it log out at once, and with one
        // restaurant the next screen is login.
        app.getSharedPreferences("ConnectivityFileName", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_logout", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        assertRestaurantSessionEnded(token);
        // Even then the user token survives; only the restaurant session was ended.
        assertNotEquals("", prefs.getString("LoginToken", ""));
    }
}
