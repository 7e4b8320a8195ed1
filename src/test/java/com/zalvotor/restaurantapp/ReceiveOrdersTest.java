/*
 * Follows new orders from the backend into the app by three routes: the main screen's fetch on
 * start, the keep-alive polling service, and an order push handled by ServiceOrder, with
 * OrderPollingTask doing the fetch in the foreground case. Each route ends in the local store,
 * which the tests query by order id, and in list rows or in notifications whose id is the order
 * id. ServiceRinger is checked on its own: its ring interval follows the level of unread pending
 * orders in the store, and it stops itself once none are pending. store and onWifi prepare state
 * directly, and row finds a list row by order id instead of by position.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.PendingOrdersLevel;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** New orders are fetched, stored, listed and rung; in the background they notify. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveOrdersTest {

    private Context app;
    private BackendServer backend;
    private LocalDatabase database;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppTestSupport.signInPastTutorial(app);
        // Process-wide state left by earlier tests: the store bound to another user, the status
        // filter, and the flag of a screen that was never paused.
        LocalDatabase.reset();
        // Taken after LocalDatabase.reset, so it refers to the fresh store.
        database = LocalDatabase.getInstance(app);
        OrderSession.getInstance().setStatusFilters(Utils.getOrderStatusFilters());
        MainActivity.isResumed = false;
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void mainScreenStartFetchesNewOrderIntoTheList() throws Exception {
        int id = backend.placeOrder("live", 101, new JSONObject()
                .put("client_address", "9 Harbor Rd").put("client_phone", "+1 415 555 0177")).getInt("id");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_main);
        // The fetch runs in the background, so the test polls the adapter for up to five seconds.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);

        View row = list.getAdapter().getView(0, null, list);
        // Lets updates posted for the row finish before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9 Harbor Rd", text(row, R.id.text_view_address));
        assertEquals("+1 415 555 0177", text(row, R.id.text_view_phone));
        assertEquals("Pending", text(row, R.id.text_view_status));
        // Matches 3:50 to 3:59, which allows a few seconds between placing the order and drawing
        // the row.
        assertTrue(text(row, R.id.text_view_time), text(row, R.id.text_view_time).matches("3:5\\d"));
        assertEquals(OrderStatus.PENDING, database.getOrder(id).getStatus());
        // One pending order gives the normal level.
        assertEquals(PendingOrdersLevel.ORDERS_PENDING_NORMAL, Utils.getPendingOrdersState(app));
        // The order was fetched while the main screen was showing, and no notification was posted
        // for it.
        assertNull(shadowOf(notifications).getNotification(id));
    }

    @Test
    public void inTheBackgroundKeepAlivePollAndOrderPushFetchAndNotify() throws Exception {
        onWifi();
        // Sticky, so the services can read this 80-of-100 battery state without having received
        // the broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));

        // The one-minute keep-alive pass: GET order?filter_by=not_retrieved, then order_latest.
        int delivery = backend.placeOrder("live", 101, new JSONObject().put("type", "delivery")).getInt("id");
        ServiceController<ServiceKeepAlivePolling> polling =
                Robolectric.buildService(ServiceKeepAlivePolling.class).create().startCommand(0, 1);
        // Waits for the order to land in the store; its notification is then looked up under the
        // order id.
        AppTestSupport.waitFor(() -> database.getOrder(delivery) != null, 5000);
        assertEquals("New order: Delivery.", notificationText(delivery));
        // Destroyed so the polling service does not keep running during the push part.
        polling.destroy();

        // A push names a newer order: it is fetched and notified.
        int pickup = backend.placeOrder("live", 101, new JSONObject().put("type", "pickup")).getInt("id");
        ServiceController<ServiceOrder> push = Robolectric.buildService(ServiceOrder.class,
                new Intent().putExtra("default", "new order pickup," + pickup)).create().startCommand(0, 1);
        AppTestSupport.waitFor(() -> database.getOrder(pickup) != null, 5000);
        assertEquals("New order: Pickup.", notificationText(pickup));
        // The last order id now follows the newest fetched order.
        assertEquals(pickup, Utils.getLastOrderId(app));
        push.destroy();
    }

    @Test
    public void keepAliveCountsUnfetchedOrdersOnWifiAndForegroundFetchDoesNotNotify() throws Exception {
        // Created but not started, so checkNewOrders can be called directly.
        ServiceController<ServiceKeepAlivePolling> controller = Robolectric.buildService(ServiceKeepAlivePolling.class).create();
        ServiceKeepAlivePolling polling = controller.get();
        onWifi();
        // False while no order waits on the backend, true once one does.
        assertFalse(polling.checkNewOrders());
        int id = backend.placeOrder("live", 101, null).getInt("id");
        assertTrue(polling.checkNewOrders());
        // On mobile data only, with no push registration, it does not ask.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The same order is still waiting, yet on mobile data the check returns false.
        assertFalse(polling.checkNewOrders());
        controller.destroy();

        // While the main screen is in front a fetched order is stored without a notification.
        MainActivity.isResumed = true;
        // Runs the app's fetch task; with MainActivity.isResumed true the order is stored and
        // nothing is notified.
        new OrderPollingTask(app, false).execute(false);
        AppTestSupport.waitFor(() -> database.getOrder(id) != null, 5000);
        assertNull(shadowOf(notifications).getNotification(id));
    }

    @Test
    public void rowsShowNameForPickupAndTimeOutExpiredPendingOrders() throws Exception {
        // A pickup with a client name, a pending order expected to show as missed, and an accepted
        // order with a delivery time.
        int pickup = backend.placeOrder("live", 101, new JSONObject().put("type", "pickup")
                .put("client_first_name", "Ana").put("client_last_name", "Ruiz")).getInt("id");
        int expired = backend.placeOrder("live", 101, new JSONObject().put("expire_in", 600)
                .put("created_minutes_ago", 9)).getInt("id");
        int accepted = backend.placeOrder("live", 101, new JSONObject().put("status", "accepted")
                .put("created_minutes_ago", 2).put("delivery_time", 45)).getInt("id");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_main);
        // Rows are then found by order id, since the list order is not asserted.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 5000);

        View acceptedRow = row(list, accepted);
        View expiredRow = row(list, expired);
        View pickupRow = row(list, pickup);
        shadowOf(Looper.getMainLooper()).idle();
        // For a pickup the address field shows the client's full name instead of an address.
        assertEquals("Ana Ruiz", text(pickupRow, R.id.text_view_address));
        assertEquals("Pending", text(pickupRow, R.id.text_view_status));
        assertEquals("Missed", text(expiredRow, R.id.text_view_status));
        // By the time the row is drawn the store also holds TIMED_OUT for this order.
        assertEquals(OrderStatus.TIMED_OUT, database.getOrder(expired).getStatus());
        assertEquals("Accepted", text(acceptedRow, R.id.text_view_status));
        // 45 less the 2 minutes since creation leaves about 43, so the pattern accepts 43:xx or
        // 44:xx.
        assertTrue(text(acceptedRow, R.id.text_view_accepted_timer),
                text(acceptedRow, R.id.text_view_accepted_timer).matches("4[34]:\\d\\d"));
    }

    @Test
    public void ringerRingsAtTheLevelOfUnreadPendingOrdersAndStopsWithoutThem() throws Exception {
        JSONObject low = backend.placeOrder("live", 101, new JSONObject().put("expire_in", 900));
        store(low);
        // One order with expire_in 900 gives the low level; adding one with expire_in 90 raises it
        // to urgent.
        assertEquals(PendingOrdersLevel.ORDERS_PENDING_LOW, Utils.getPendingOrdersState(app));
        // A thirty-second window: under a minute left.
        JSONObject urgent = backend.placeOrder("live", 101, new JSONObject().put("expire_in", 90));
        store(urgent);
        assertEquals(PendingOrdersLevel.ORDERS_PENDING_URGENT, Utils.getPendingOrdersState(app));

        ServiceRinger ringer = Robolectric.setupService(ServiceRinger.class);
        // The sound pool is a private field, read by reflection so its Robolectric shadow can be
        // driven.
        SoundPool soundPool = ReflectionHelpers.getField(ringer, "soundPool");
        // Robolectric reports no load by itself, so the load is marked done to let the ringer
        // play.
        shadowOf(soundPool).notifyResourceLoaded(R.raw.my_sound, true);
        AppTestSupport.waitFor(() -> shadowOf(soundPool).wasResourcePlayed(R.raw.my_sound), 3000);
        // An urgent unread order rings every 2,000 ms.
        assertEquals(2000, ringer.ringIntervalMs);
        // The timer is cancelled by hand between steps, so each interval checked comes only from
        // rescheduleRingTimer.
        ringer.timer.cancel();

        Order read = database.getOrder(urgent.getInt("id"));
        // Marking the urgent order read leaves only the low one ringing, at 10,000 ms.
        read.setIsRead(true);
        database.updateOrder(read);
        ringer.rescheduleRingTimer();
        assertEquals(10000, ringer.ringIntervalMs);
        ringer.timer.cancel();

        Order accepted = database.getOrder(low.getInt("id"));
        accepted.setStatus(OrderStatus.ACCEPTED);
        database.updateOrder(accepted);
        // With no pending order left the ringer clears its timer and stops itself.
        ringer.rescheduleRingTimer();
        assertEquals(PendingOrdersLevel.ORDERS_NOT_PENDING, Utils.getPendingOrdersState(app));
        assertNull(ringer.timer);
        assertTrue(shadowOf(ringer).isStoppedBySelf());
    }

    @Test
    public void ringerStopsRingingWhenItIsDestroyed() throws Exception {
        store(backend.placeOrder("live", 101, new JSONObject().put("expire_in", 90)));
        ServiceController<ServiceRinger> ringer = Robolectric.buildService(ServiceRinger.class).create().startCommand(0, 1);
        SoundPool soundPool = ReflectionHelpers.getField(ringer.get(), "soundPool");
        shadowOf(soundPool).notifyResourceLoaded(R.raw.my_sound, true);
        AppTestSupport.waitFor(() -> shadowOf(soundPool).wasResourcePlayed(R.raw.my_sound), 3000);
        // After destroy the played record is cleared and 2.5 s pass, longer than the 2,000 ms
        // urgent interval, so any further ring would be caught.
        ringer.destroy();
        shadowOf(soundPool).clearPlayed();
        Thread.sleep(2500);
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.my_sound));
    }

    private void store(JSONObject order) throws Exception {
        // Uses the entries shape a fetch returns, with a count of 1.
        database.storeOrders(new JSONObject().put("count", 1).put("entries", new JSONArray().put(order)).toString());
    }

    private void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static View row(ListView list, int orderId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Order) list.getAdapter().getItem(i)).getId() == orderId) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Fails the test instead of returning null when no row has the id.
        throw new AssertionError("no row for order " + orderId);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String notificationText(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertNotNull("notification " + id, notification);
        // Asserts the notification exists, so a missing one fails with its id in the message, then
        // returns its EXTRA_TEXT.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
