/*
 * Drives LoginActivity's form the way a user would and checks what a login leaves behind. submit
 * types the credentials and taps Log in, then waits until the activity either finishes (success,
 * returns null) or shows a new dialog (failure, returns the dialog's title after dismissing it).
 * setUp starts the backend and builds a fresh activity, and the LoginSharedPreferences file is
 * read to see what the login stored. The tests cover a successful login with its session and
 * Intercom identity, form checks that never reach the server, a server refusal, no network, and an
 * email ending in .test selecting the test server.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.LoginActivity;
import com.zalvotor.restaurantapp.activity.RestaurantListActivity;

import io.intercom.android.sdk.Intercom;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Logging in from the form, and the rules the form and the login call rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Context app;
    private SharedPreferences prefs;
    private LoginActivity login;

    @Before
    public void setUp() {
        AppTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // A new activity per test, so the button state and dialogs from one test do not carry into
        // the next.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the form, taps Log in and waits for the error dialog (or the next screen). */
    private String submit(String email, String password) {
        // Remembered so a dialog left over from an earlier submit is not taken as the answer to
        // this click.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.log_in_button).performClick();
        // Either outcome ends the wait; if neither comes within 5000 ms the wait gives up.
        AppTestSupport.waitFor(() -> login.isFinishing()
                || (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()), 5000);
        if (login.isFinishing()) {
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString();
        // Dismissed so the next submit can recognise its own dialog. After a failure the button
        // must be clickable again and no screen must have been started.
        dialog.dismiss();
        assertTrue(login.findViewById(R.id.log_in_button).isClickable());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        return title;
    }

    @Test
    public void logInStoresUserSessionAndOpensRestaurantList() throws Exception {
        assertNull(submit("maria@bellavista.com", "bella123"));

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RestaurantListActivity.class.getName(), next.getComponent().getClassName());
        // User id 11 also prefixes the per-user white-label key checked below.
        assertEquals(11, prefs.getInt("user_id", -1));
        assertEquals("maria@bellavista.com", prefs.getString("user_email", ""));
        assertTrue(prefs.getBoolean("has_multiple_restaurants", false));
        assertFalse(prefs.getBoolean("11_is_white_label", true));
        assertFalse(prefs.getBoolean("is_testing_version", true));
        // The stored token must authorise a follow-up call; two restaurants for this user match
        // has_multiple_restaurants being true.
        JSONObject list = AppTestSupport.call("POST", app.getString(R.string.base_path) + "order_service/restaurants/list",
                prefs.getString("LoginToken", ""), new JSONObject().put("email", "maria@bellavista.com"));
        assertEquals(2, list.getJSONArray("restaurants").length());
        assertEquals("11", Intercom.client().getUserId());
        assertEquals("maria@bellavista.com", Intercom.client().getEmail());
    }

    @Test
    public void formRejectsShortPasswordAndMalformedEmailWithoutCallingServer() {
        String passwordError = app.getString(R.string.error_invalid_password_title);
        String emailError = app.getString(R.string.error_invalid_email_title);
        // An empty or three-character password fails the form, while four characters pass it (next
        // test).
        assertEquals(passwordError, submit("maria@bellavista.com", ""));
        assertEquals(passwordError, submit("maria@bellavista.com", "abc"));
        assertEquals(emailError, submit("", "bella123"));
        assertEquals(emailError, submit("mariabellavista.com", "bella123"));
        assertEquals(emailError, submit("maria@bellavista", "bella123"));
        // Both fields bad: the email error is the one shown, so the email is checked first.
        assertEquals(emailError, submit("maria@bellavista", "abc"));
        // The progress layout was never left showing by any of the rejected attempts.
        assertEquals(View.GONE, login.findViewById(R.id.progress_layout).getVisibility());
        // No attempt reached the login call: the attempt stores the server choice first
        assertFalse(prefs.contains("is_testing_version"));
        assertEquals("", prefs.getString("LoginToken", ""));
    }

    @Test
    public void wrongCredentialsAndNoNetworkShowErrorDialogs() {
        // Four characters pass the form; the server refuses them
        assertEquals(app.getString(R.string.error_invalid_password_title), submit("maria@bellavista.com", "bell"));
        assertFalse(prefs.getBoolean("is_testing_version", true));
        assertEquals(View.GONE, login.findViewById(R.id.progress_layout).getVisibility());
        assertEquals("", prefs.getString("LoginToken", ""));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the attempt ends in the no-internet dialog and no token is
        // stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.error_no_internet_title), submit("maria@bellavista.com", "bella123"));
        assertEquals("", prefs.getString("LoginToken", ""));
    }

    @Test
    public void emailEndingInTestLogsInOnTestServer() {
        // The .test suffix sends the login to the test server and is dropped before the email is
        // stored; that server answers with user id 21.
        assertNull(submit("demo@pizzeria.com.test", "demo123"));
        assertTrue(prefs.getBoolean("is_testing_version", false));
        assertEquals(21, prefs.getInt("user_id", -1));
        assertEquals("demo@pizzeria.com", prefs.getString("user_email", ""));
    }
}
