/*
 * Feeds push messages into ServiceOrder the way Play services delivers them, in the default extra,
 * and checks what each kind leaves behind: server session fields, stored preferences,
 * notifications by id, broadcasts, toasts and a restart intent. setUp registers a fixed push token
 * with the backend, so server-side changes produce pushes recorded under that token, which the
 * tests read back and replay. The static flags of BaseActivity and ServiceKeepAlivePolling and the
 * local store are process-wide, so setUp resets them before every test. push waits for the service
 * to stop itself and then idles the main looper, so posted work is done before any assertion.
 */
package com.zalvotor.restaurantapp;

import static com.zalvotor.restaurantapp.AppTestSupport.backend;
import static com.zalvotor.restaurantapp.AppTestSupport.call;
import static com.zalvotor.restaurantapp.AppTestSupport.signIn;
import static com.zalvotor.restaurantapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.BaseActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Refund, heartbeat, email_changed, olo_start and glf_debug pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Saved as register_id and registered with the server, so the backend's recorded pushes for
     * this token are the ones this device would get.
     */
    private static final String PUSH_TOKEN = "push-token-of-this-device";

    private Context app;
    private BackendServer server;
    private String token;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = backend();
        token = signIn(app, "maria@bellavista.com", "bella123", 101);
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("register_id", PUSH_TOKEN).commit();
        // Sends the stored register_id to the server for the signed-in restaurant session.
        Utils.registerPushToken(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A resumed flag left true by another test would change how pushes are handled, so both
        // static flags start false.
        BaseActivity.isResumed = false;
        ServiceKeepAlivePolling.running = false;
        LocalDatabase.reset();
    }

    /** Delivers a push as Play services does and waits until ServiceOrder has handled it. */
    private void push(String message) {
        ServiceOrder service = Robolectric.buildService(ServiceOrder.class,
                new Intent().putExtra("default", message)).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 15000);
        // Runs what the service posted to the main thread, such as toasts, before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Returns null when no notification has that id, unlike the helper in ReceiveOrdersTest,
        // which fails the test.
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }

    @Test
    public void serverHeartbeatPushIsAnswered() throws Exception {
        // Closed for 3,600,000 ms, one hour, until reopening; the server then pushes a heartbeat
        // to the registered token.
        server.setRestaurantOpen("live", 101, false, 3_600_000L);
        List<String> pushes = server.pushes("live", PUSH_TOKEN);
        // The newest recorded push is the one the close caused.
        String message = pushes.get(pushes.size() - 1);
        assertTrue(message.startsWith("heartbeat,"));

        push(message);
        JSONObject session = server.session("live", token);
        // The app answered the heartbeat once and sent the closed state back as confirm.
        assertEquals(1, session.getInt("heartbeats"));
        assertEquals("closed", session.getString("confirm"));
        // A margin under the full hour allows for the time spent between the close and this check.
        assertTrue(Utils.getTimeToOpen(app) > 3_500_000L);
        // Status notifications use id 1.
        assertEquals("Status: Restaurant closed", notificationText(1));
    }

    @Test
    public void heartbeatPushOpenAndTakeover() throws Exception {
        server.setRestaurantOpen("live", 101, false, null);
        List<String> pushes = server.pushes("live", PUSH_TOKEN);
        push(pushes.get(pushes.size() - 1));
        // A close with no reopen time leaves the time to open at Long.MAX_VALUE; after reopening
        // it reads -1.
        assertEquals(Long.MAX_VALUE, Utils.getTimeToOpen(app));
        assertEquals("Status: Restaurant closed", notificationText(1));

        // Open again: answered without confirm, the keep-alive alarm is set.
        server.setRestaurantOpen("live", 101, true, null);
        pushes = server.pushes("live", PUSH_TOKEN);
        push(pushes.get(pushes.size() - 1));
        assertEquals(-1, Utils.getTimeToOpen(app));
        // The answer to the open heartbeat carries no confirm field.
        assertFalse(server.session("live", token).has("confirm"));
        assertEquals("Status: Ready", notificationText(1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The keep-alive alarm repeats every 60,000 ms, one minute.
        assertEquals(60_000L, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // Another user takes the restaurant over: the email is kept and the 403 restarts the app
        // for the auto logout.
        String base = app.getString(R.string.base_path);
        // A second account signs in through the REST API and confirms it takes over restaurant
        // 101, which makes the server push to this device.
        JSONObject admin = call("POST", base + "auth_token", null,
                new JSONObject().put("email", "admin@zalvotor.com").put("password", "admin123"));
        call("POST", base + "restaurant_login/confirm", admin.getString("token"), new JSONObject()
                .put("restaurant_id", "101").put("user_id", String.valueOf(admin.getInt("user_id"))).put("confirmed", "true"));
        pushes = server.pushes("live", PUSH_TOKEN);
        String takeover = pushes.get(pushes.size() - 1);
        // The takeover push ends with the new user's email after an x field.
        assertTrue(takeover.endsWith(",x,admin@zalvotor.com"));
        push(takeover);
        assertEquals("admin@zalvotor.com", Utils.getAutoLogoutEmail(app));
        // The auto_logout flag in ConnectivityFileName and a started MainActivity show that the
        // app went into its logout path.
        assertTrue(app.getSharedPreferences("ConnectivityFileName", Context.MODE_PRIVATE).getBoolean("auto_logout", false));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void refundPushMarksTheOrderRefundedOnce() throws Exception {
        // The order is stored first, in the fetch shape, so the refund has a local row to change.
        LocalDatabase.getInstance(app).storeOrders(
                new JSONObject().put("entries", new JSONArray().put(server.order("live", 1001))).toString());
        AtomicInteger refunds = new AtomicInteger();
        // Counts refund broadcasts, so a repeated push that broadcast again would raise the count
        // past one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refunds.incrementAndGet();
            }
        }, new IntentFilter("com.gloriafood.restaurantApp.ORDER_REFUND"));

        push("refund: refunded,1001");
        assertEquals(OrderStatus.REFUNDED, LocalDatabase.getInstance(app).getOrder(1001).getStatus());
        assertEquals(1, refunds.get());
        // Refund notifications use the order id as their id.
        assertEquals("Order Refunded: ID#1001", notificationText(1001));

        // Cancelled first, so the null below shows that the repeated push posted nothing new.
        notifications.cancel(1001);
        push("refund: refunded,1001");
        assertEquals(1, refunds.get());
        assertNull(notificationText(1001));
    }

    @Test
    public void emailOloStartAndDebugPushes() throws Exception {
        // The main screen is set up before the email pushes; its setup may set
        // BaseActivity.isResumed, so the flag is cleared again before the olo_start push, which
        // must notify.
        Robolectric.buildActivity(MainActivity.class).setup();
        push("email_changed,11,maria.new@bellavista.com");
        assertEquals("maria.new@bellavista.com", Utils.getUserEmail(app));
        push("email_changed,12,kenji.new@sakurasushi.ca");
        // The push naming 12 leaves the stored email as it was; only the one naming 11 was
        // applied.
        assertEquals("maria.new@bellavista.com", Utils.getUserEmail(app));

        BaseActivity.isResumed = false;
        push("olo_start,77");
        // olo_start notifications use the number in the push as their id, here 77.
        assertEquals(app.getString(R.string.push_olo_start), notificationText(77));

        push("glf_debug");
        assertTrue(ShadowToast.showedToast("Debug received!"));
        // The debug push makes the app send its push token to the server as debug_token.
        assertEquals(PUSH_TOKEN, server.session("live", token).getString("debug_token"));

        // Without a restaurant session every push is ignored.
        Utils.setRestaurantLoginToken(app, "");
        // Same push kind as before with a new id, so the missing notification comes only from the
        // empty restaurant token.
        push("olo_start,78");
        assertNull(notificationText(78));
    }
}
