/*
 * Drives the app's heartbeat against the backend replacement and reads its effects through
 * Robolectric shadows. The status notification is id 1, and its text and content-intent target are
 * read through the notification manager shadow. The connectivity alert is id 5. Notice dialogs are
 * read through ShadowDialog, and connection flags through the ConnectivityFileName preferences.
 * setUp resets the backend, signs in at restaurant 101 and clears the static
 * BaseActivity.isResumed and the captured sound pool, because statics survive between tests in the
 * same JVM. Most steps either call Utils directly or cycle an activity's lifecycle, then idle the
 * main looper or waitFor before asserting.
 */
package com.zalvotor.restaurantapp;

import static com.zalvotor.restaurantapp.AppTestSupport.backend;
import static com.zalvotor.restaurantapp.AppTestSupport.call;
import static com.zalvotor.restaurantapp.AppTestSupport.signIn;
import static com.zalvotor.restaurantapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.BaseActivity;
import com.zalvotor.restaurantapp.activity.ConnectivityActivity;
import com.zalvotor.restaurantapp.activity.ConnectivityAdvisorActivity;
import com.zalvotor.restaurantapp.activity.ConnectivityWifiDataActivity;
import com.zalvotor.restaurantapp.activity.LoginActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.RestaurantListActivity;
import com.zalvotor.restaurantapp.notify.Utils;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The heartbeat sets the connection status; the connectivity screens; a 403 logs out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectionTest.LastSoundPool.class)
public class ConnectionTest {

    /** Keeps the sound pool the app made last, so a test can complete its load and see it play. */
    @Implements(SoundPool.class)
    public static class LastSoundPool extends ShadowSoundPool {
        /**
         * Static because Robolectric creates the shadow itself, so the test has no other handle on
         * the instance; setUp nulls it so a pool from an earlier test cannot satisfy the check
         * that one was made.
         */
        static LastSoundPool latest;

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            // super is called first so the shadow still stores the listener; notifyResourceLoaded
            // later fires it, and the app only plays the sound from that callback.
            super.setOnLoadCompleteListener(listener);
            latest = this;
        }
    }

    private Context app;
    private BackendServer server;
    private String token;
    private NotificationManager notifications;
    private SharedPreferences connectivity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = backend();
        token = signIn(app, "maria@bellavista.com", "bella123", 101);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        connectivity = app.getSharedPreferences("ConnectivityFileName", Context.MODE_PRIVATE);
        // A static flag, so it is reset here; a true value left by an earlier test would change
        // how the status updates behave.
        BaseActivity.isResumed = false;
        LastSoundPool.latest = null;
    }

    private String status() {
        // Returns null while no status notification has been posted, which keeps waitFor looping
        // instead of failing on a missing notification.
        Notification notification = shadowOf(notifications).getNotification(1);
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }

    private static String screenOf(Notification notification) {
        // The pending intent's saved intent shows which screen tapping the notification would
        // open.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** The text of the notice dialog shown last (a progress dialog may come after it). */
    private static String notice() {
        String text = null;
        // Every shown dialog is scanned and the last ConfirmRetryDialog wins, so a progress dialog
        // shown after the notice does not hide it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConfirmRetryDialog) {
                text = ((TextView) dialog.findViewById(R.id.text_view_content)).getText().toString();
            }
        }
        return text;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void heartbeatSetsStatusAndServerLogoutShowsNotice() throws Exception {
        // With several restaurants the server logout later routes to RestaurantListActivity rather
        // than the login screen.
        Utils.setHasMultipleRestaurants(app, true); // maria's login stores it: she has two restaurants
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "Status: Ready".equals(status()), 5000);
        assertEquals(ConnectivityActivity.class.getName(), screenOf(shadowOf(notifications).getNotification(1)));

        // Closed for 3 600 000 ms, that is one hour, until it opens.
        server.setRestaurantOpen("live", 101, false, 3_600_000L);
        // Cycling MainActivity back to resumed makes it run another heartbeat, which picks up the
        // new closed state.
        main.pause().stop().restart().start().resume();
        waitFor(() -> "Status: Restaurant closed".equals(status()), 5000);
        long timeToOpen = Utils.getTimeToOpen(app);
        // The stored wait counts down from the server's 3 600 000 ms, so the range allows up to
        // 100 s spent between the reply and this read.
        assertTrue(timeToOpen > 3_500_000L && timeToOpen <= 3_600_000L);

        // Deleting the user session on the server makes the next heartbeat be refused, which the
        // app treats as a logout from another device.
        call("DELETE", app.getString(R.string.base_path) + "auth_token", token, null);
        main.pause().stop().restart().start().resume();
        waitFor(() -> main.get().isFinishing(), 5000);
        Intent next;
        // Several activities may have been started; this skips ahead to the restaurant list start.
        do {
            next = shadowOf(main.get()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(RestaurantListActivity.class.getName()));
        assertEquals("", Utils.getRestaurantLoginToken(app));
        assertEquals("Status: Logged out", status());

        Robolectric.buildActivity(RestaurantListActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You were logged out because someone logged in on another device.", notice());
        // The default passed is true, so a false result proves the flag was stored as false after
        // the notice was shown.
        assertFalse(connectivity.getBoolean("auto_logout", true));
    }

    @Test
    public void heartbeatRepliesSetClosingHoursAndStatus() {
        // A null opening time is stored as Long.MAX_VALUE, while an open restaurant is stored as
        // -1.
        server.setRestaurantOpen("live", 101, false, null);
        Utils.doHeartbeat(app);
        assertEquals(Long.MAX_VALUE, Utils.getTimeToOpen(app));
        assertEquals("Status: Restaurant closed", status());
        assertEquals(ConnectivityActivity.class.getName(), screenOf(shadowOf(notifications).getNotification(1)));

        server.setRestaurantOpen("live", 101, true, null);
        Utils.doHeartbeat(app);
        assertEquals(-1, Utils.getTimeToOpen(app));
        assertEquals("Status: Ready", status());
        assertTrue(connectivity.getBoolean("is_connected", false));

        // No restaurant session: logged out, and the notification leads to the restaurant list
        // while the user session lasts, else to the login screen.
        Utils.setRestaurantLoginToken(app, "");
        // The status is rebuilt from the stored tokens: an empty restaurant token reads as logged
        // out.
        Utils.updateStatusNotification(app, false, false);
        assertEquals("Status: Logged out", status());
        assertEquals(RestaurantListActivity.class.getName(), screenOf(shadowOf(notifications).getNotification(1)));
        // With the user token also empty, the notification target falls back to the login screen.
        Utils.setLoginToken(app, "");
        Utils.updateStatusNotification(app, false, false);
        assertEquals(LoginActivity.class.getName(), screenOf(shadowOf(notifications).getNotification(1)));
    }

    @Test
    public void failedHeartbeatGoesOfflineWithBannerAlertAndSound() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "Status: Ready".equals(status()), 5000);
        View banner = main.get().findViewById(R.id.layout_connection_status_main);
        assertEquals(View.GONE, banner.getVisibility());

        // The last success is 11+ minutes old and the server does not take the session.
        connectivity.edit().putLong("last_successfull_connection", System.currentTimeMillis() - 700_000L).commit();
        Utils.setRestaurantLoginToken(app, "R-unknown");
        Utils.doHeartbeat(app);
        // The banner, alert and sound are posted to the main thread, so the looper must run before
        // they can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status: Offline", status());
        assertFalse(connectivity.getBoolean("is_connected", true));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.connectivity_message_no_internet),
                text(main.get(), R.id.text_view_connection));
        Notification alert = shadowOf(notifications).getNotification(5);
        assertEquals("No Internet connection.", String.valueOf(shadowOf(alert).getContentText()));
        assertEquals(ConnectivityWifiDataActivity.class.getName(), screenOf(alert));
        assertNotNull(LastSoundPool.latest);
        // The shadow never completes a load on its own; completing it here fires the listener,
        // which plays the sound.
        LastSoundPool.latest.notifyResourceLoaded(R.raw.fail_sound, true);
        assertTrue(LastSoundPool.latest.wasResourcePlayed(R.raw.fail_sound));

        // Any connectivity change refreshes the status; the alert is not repeated within 20 minutes.
        notifications.cancel(1);
        notifications.cancel(5);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast posts the status again, but the alert with id 5 stays absent because it
        // was raised moments ago.
        assertEquals("Status: Offline", status());
        assertNull(shadowOf(notifications).getNotification(5));

        // The next good heartbeat brings Ready back and hides the banner.
        Utils.setRestaurantLoginToken(app, token);
        Utils.doHeartbeat(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status: Ready", status());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void autoLogoutFlagLogsOutOnResumeAndLoginShowsNotice() {
        // Only the auto-logout restart is checked here. With a restaurant session present, it
        // starts MainActivity with the flag set.
        Utils.restartMainActivity(app, true);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        // MainActivity sees the flag during setup: it finishes at once, clears the restaurant
        // token and opens the login screen.
        assertTrue(main.get().isFinishing());
        assertEquals("", Utils.getRestaurantLoginToken(app));
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The stored email is put into the notice text shown by the login screen.
        Utils.setAutoLogoutEmail(app, "admin@zalvotor.com");
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("You were logged out because admin@zalvotor.com logged in on another device.", notice());
        assertFalse(connectivity.getBoolean("auto_logout", true));

        // Without a restaurant session there is nothing to log out.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Utils.restartMainActivity(app, true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void connectivityScreenShowsItsThreeStatesAndRoutes() {
        // 5 430 000 ms is 1 hour plus 1 830 000 ms, which is 30.5 minutes. The note says 30
        // minutes, so the leftover minutes are truncated.
        Utils.saveClosingHours(app, 5_430_000L);
        ActivityController<ConnectivityActivity> screen = Robolectric.buildActivity(ConnectivityActivity.class).setup();
        ConnectivityActivity activity = screen.get();
        assertEquals("Restaurant closed", text(activity, R.id.text_view_connectivity_title));
        assertEquals("The restaurant opens in 1 hour(s) and 30 minutes.", text(activity, R.id.text_view_connectivity_note1));

        Utils.saveClosingHours(app, -1);
        // -1 marks the restaurant open. 754 000 ms is 12 minutes 34 s, shown as 12 minutes.
        connectivity.edit().putBoolean("is_connected", true)
                .putLong("last_successfull_connection", System.currentTimeMillis() - 754_000L).commit();
        // This broadcast makes the open screen re-read the preferences and redraw.
        app.sendBroadcast(new Intent("com.gloriafood.restaurantApp.CONNECTIVITY_STATUS_UPDATE_UI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(activity, R.id.text_view_connectivity_title));
        assertEquals("Last connection 12 minutes ago.", text(activity, R.id.text_view_connectivity_last_success));
        // While connected, the learn-more button returns to MainActivity. When not connected, it
        // opens the advisor screen instead.
        activity.findViewById(R.id.button_learn_more).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        screen.pause();

        screen = Robolectric.buildActivity(ConnectivityActivity.class).setup();
        activity = screen.get();
        connectivity.edit().putBoolean("is_connected", false).commit();
        app.sendBroadcast(new Intent("com.gloriafood.restaurantApp.CONNECTIVITY_STATUS_UPDATE_UI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected for 12 minutes", text(activity, R.id.text_view_connectivity_title));
        activity.findViewById(R.id.button_learn_more).performClick();
        assertEquals(ConnectivityAdvisorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // A new order or a refund while the main screen is away brings it up.
        app.sendBroadcast(new Intent("com.gloriafood.restaurantApp.NEW_ORDER_ARRIVED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(ConnectivityActivity.class).setup().get();
        app.sendBroadcast(new Intent("com.gloriafood.restaurantApp.ORDER_REFUND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advisorAndWifiDataScreens() {
        // Outside white label the help line is visible; under white label it is made INVISIBLE,
        // which keeps its space in the layout.
        Utils.setWhiteLabel(app, false);
        Activity advisor = Robolectric.buildActivity(ConnectivityAdvisorActivity.class).setup().get();
        assertEquals(View.VISIBLE, advisor.findViewById(R.id.text_view_connectivity_email_us).getVisibility());
        assertEquals("Still having trouble? Email us at help@example.com", text(advisor, R.id.text_view_connectivity_email_us));
        Utils.setWhiteLabel(app, true);
        advisor = Robolectric.buildActivity(ConnectivityAdvisorActivity.class).setup().get();
        assertEquals(View.INVISIBLE, advisor.findViewById(R.id.text_view_connectivity_email_us).getVisibility());

        // A placeholder alert with id 5 is posted so the test can see that opening the wifi/data
        // screen cancels it.
        notifications.notify(5, new Notification());
        Activity wifiData = Robolectric.buildActivity(ConnectivityWifiDataActivity.class,
                new Intent(app, ConnectivityWifiDataActivity.class).putExtra("data", true)).setup().get();
        assertNull(shadowOf(notifications).getNotification(5));
        assertEquals(View.GONE, wifiData.findViewById(R.id.image_view_conn_wifi).getVisibility());
        assertEquals(View.GONE, wifiData.findViewById(R.id.text_view_conn_or).getVisibility());
        View dataImage = wifiData.findViewById(R.id.image_view_conn_data);
        // The image is sized after layout, so the test waits until a width has been set.
        waitFor(() -> dataImage.getLayoutParams().width > 0, 3000);
        // The height keeps a 500:383 ratio using integer division; a width of 500 gives 383, and a
        // width of 1000 gives 766.
        assertEquals(dataImage.getLayoutParams().width * 383 / 500, dataImage.getLayoutParams().height);
        // Back on this screen starts MainActivity.
        wifiData.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(wifiData).getNextStartedActivity().getComponent().getClassName());
    }
}
