/*
 * Exercises the restaurant picker screen against the backend fake from AppTestSupport. Each test
 * stores a user session in the app's login preferences. It then builds RestaurantListActivity and
 * waits for the expected row count with no progress dialog showing. Taps go through tap, which
 * returns null when the screen closes and the new dialog otherwise, so a test can tell navigation
 * apart from a conflict or error prompt. assertOpensMainScreen checks a successful pick by
 * comparing the stored restaurant id and token with the live session the server holds. setUp
 * resets RestaurantDatabase before every test.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.RestaurantListActivity;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Choosing a restaurant from the user's list, and the two conflict situations. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantListTest {

    /**
     * Backend fake shared through AppTestSupport; tests read its sessions to see what the app did
     * on the server side.
     */
    private BackendServer server;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = AppTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // The same preference file the app reads; tests write sessions into it and read back the
        // restaurant id and tokens it stores.
        prefs = app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        RestaurantDatabase.reset();
    }

    /** Stores a user session as LoginRunnable does after POST auth_token. */
    private void userSession(String email, String password) throws Exception {
        // The response supplies the token and user_id written below, so the stored session matches
        // one the fake server knows.
        JSONObject user = AppTestSupport.call("POST", app.getString(R.string.base_path) + "auth_token", null,
                new JSONObject().put("email", email).put("password", password));
        // commit writes synchronously, so the values are in place before the activity is built and
        // reads them.
        prefs.edit().putBoolean("is_testing_version", false).putString("LoginToken", user.getString("token"))
                .putInt("user_id", user.getInt("user_id")).putString("user_email", email).commit();
    }

    /** Starts the list screen and waits until it shows the given number of restaurants. */
    private ActivityController<RestaurantListActivity> openList(int count) {
        ActivityController<RestaurantListActivity> controller =
                Robolectric.buildActivity(RestaurantListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list_view_restaurants);
        // Waiting on both conditions means the rows are laid out and loading has ended before a
        // test reads or taps them; 5000 is the limit given to waitFor.
        AppTestSupport.waitFor(() -> list.getChildCount() == count && !progressShowing(), 5000);
        return controller;
    }

    private static boolean progressShowing() {
        // getLatestDialog can return an old dialog, so it counts as progress only while it is a
        // ProgressDialog that is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private static List<String> rows(RestaurantListActivity activity, int viewId) {
        ListView list = activity.findViewById(R.id.list_view_restaurants);
        List<String> texts = new ArrayList<>();
        // Only the child views the ListView has created are read, so each entry is the text of one
        // visible row.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** Taps the row of the named restaurant and waits for the screen to close or a dialog to show. */
    private Dialog tap(RestaurantListActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list_view_restaurants);
        // The row is found by its name text, so tests do not depend on the order in which the
        // server returns restaurants.
        int position = rows(activity, R.id.text_view_restaurant_name).indexOf(name);
        // The previous dialog is remembered so the wait below reacts only to a newly shown dialog
        // and not to one from loading.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(list.getChildAt(position), position, 0);
        AppTestSupport.waitFor(() -> activity.isFinishing()
                || (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()), 5000);
        // null means the screen finished; a test that expects a successful pick asserts null here.
        return activity.isFinishing() ? null : ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private void assertOpensMainScreen(RestaurantListActivity activity, int restaurantId) {
        // The intent MainActivity was started with must be the next one recorded for this
        // activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(restaurantId, prefs.getInt("restaurant_id", -1));
        // The stored restaurant token must equal the server's current live session for that
        // restaurant, so a missing or stale token fails here.
        assertEquals(server.liveSessionToken("live", restaurantId), prefs.getString("RestaurantLoginToken", ""));
    }

    @Test
    public void listShowsUserRestaurantsAndTapOpensMainScreen() throws Exception {
        userSession("maria@bellavista.com", "bella123");
        RestaurantListActivity activity = openList(2).get();

        assertEquals(List.of("Bella Vista Trattoria", "Bella Vista Express"),
                rows(activity, R.id.text_view_restaurant_name));
        assertEquals(List.of("120 Market St, San Francisco, CA", "455 Valencia St, San Francisco, CA"),
                rows(activity, R.id.text_view_restaurant_address));

        // Bella Vista Express is restaurant 102, which is the id asserted on the next line.
        assertEquals(null, tap(activity, "Bella Vista Express"));
        assertOpensMainScreen(activity, 102);
        // The session the server opened for the stored token belongs to user 11.
        assertEquals(11, server.session("live", prefs.getString("RestaurantLoginToken", "")).getInt("user_id"));
    }

    @Test
    public void listDropsUnassignedRestaurantsAndReloadsOnlyAfterAssignmentPush() throws Exception {
        userSession("maria@bellavista.com", "bella123");
        // A restaurant kept from an earlier load that the user no longer has
        RestaurantDatabase.getInstance(app).loadRestaurants(
                "{\"restaurants\":[{\"id\":103,\"name\":\"Sakura Sushi Bar\",\"address\":\"21 King St W\"}]}");
        // Only two rows show although a third restaurant was cached, so the server's list replaces
        // what was stored earlier.
        ActivityController<RestaurantListActivity> controller = openList(2);
        assertFalse(rows(controller.get(), R.id.text_view_restaurant_name).contains("Sakura Sushi Bar"));

        // With no assignment flag set, pausing and resuming leaves the same latest dialog, which
        // shows that no reload was started.
        Dialog loaded = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() == loaded);

        controller.pause();
        // What the assignment push does (ServiceOrder); the broadcast is RestaurantListTask's own
        Utils.setRestaurantCountChanged(app, true);
        controller.resume();
        // The reload is complete once a new dialog has appeared, the progress dialog has gone and
        // the app has cleared the count-changed flag.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != loaded && !progressShowing()
                && !Utils.getRestaurantCountChanged(app), 5000);
        assertEquals(List.of("Bella Vista Trattoria", "Bella Vista Express"),
                rows(controller.get(), R.id.text_view_restaurant_name));
    }

    @Test
    public void anotherOperatorsSessionAsksAndProceedTakesItOver() throws Exception {
        // Maria now holds the live session for restaurant 101. Clearing the preferences lets the
        // admin session below replace hers on this device.
        String mariaToken = AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 101);
        prefs.edit().clear().commit();
        userSession("admin@zalvotor.com", "admin123");
        // The admin account lists three restaurants, one more than Maria's.
        RestaurantListActivity activity = openList(3).get();

        Dialog dialog = tap(activity, "Bella Vista Trattoria");
        assertEquals(app.getString(R.string.operator_already_logged_in_title), text(dialog, R.id.text_view_title));
        assertEquals("maria@bellavista.com is already logged in on another device.",
                text(dialog, R.id.text_view_content));
        // Until the user chooses, the other operator's session stays alive and no restaurant token
        // is stored.
        assertTrue(server.session("live", mariaToken).getBoolean("alive"));
        assertEquals("", prefs.getString("RestaurantLoginToken", ""));

        // The try-again button is the one that proceeds: the screen closes, this device gets
        // restaurant 101 and Maria's session ends as taken_over.
        dialog.findViewById(R.id.button_try_again).performClick();
        AppTestSupport.waitFor(activity::isFinishing, 5000);
        assertOpensMainScreen(activity, 101);
        assertEquals("taken_over", server.session("live", mariaToken).getString("ended_by"));
    }

    @Test
    public void adminsSessionOrNoNetworkKeepsUserOnList() throws Exception {
        // Here the admin holds restaurant 101, so Maria is met with the admin conflict and no
        // option to take the session over.
        String adminToken = AppTestSupport.signIn(app, "admin@zalvotor.com", "admin123", 101);
        prefs.edit().clear().commit();
        userSession("maria@bellavista.com", "bella123");
        RestaurantListActivity activity = openList(2).get();

        Dialog dialog = tap(activity, "Bella Vista Trattoria");
        assertEquals(app.getString(R.string.admin_already_logged_in_title), text(dialog, R.id.text_view_title));
        // The loading bar is hidden again once the dialog shows, so the list stays usable.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_restaurants).getVisibility());
        assertEquals("", prefs.getString("RestaurantLoginToken", ""));
        assertEquals(adminToken, server.liveSessionToken("live", 101));
        dialog.dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees itself as offline before it contacts the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dialog = tap(activity, "Bella Vista Express");
        assertEquals(app.getString(R.string.error_no_internet_title), text(dialog, R.id.text_view_title));
        // Offline, no session is opened for restaurant 102 and the screen stays open.
        assertEquals(null, server.liveSessionToken("live", 102));
        assertFalse(activity.isFinishing());
    }
}
