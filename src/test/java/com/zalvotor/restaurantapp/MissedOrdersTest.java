/*
 * Checks that a pending order whose countdown runs out becomes missed. setUp signs in past the
 * tutorial, applies the default status filters, makes every media file 200 ms long so sounds
 * finish, and opens MainActivity with its order list. arriving places an order on the backend with
 * a chosen number of countdown seconds left, then polls until the list shows it. The tests let the
 * countdown expire on the details and accept screens, or in the list with the cancellation sound,
 * and send the missed-order broadcast to a reject screen.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.AcceptActivity;
import com.zalvotor.restaurantapp.activity.AcceptRejectActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.RejectActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

/** A pending order whose countdown runs out becomes missed and closes its screens. */
@RunWith(RobolectricTestRunner.class)
public class MissedOrdersTest {

    private Context app;
    private BackendServer backend;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppTestSupport.signInPastTutorial(app);
        // The session's filters come from the default set before the screen loads, so the list
        // uses them when it shows orders.
        OrderSession.getInstance().setStatusFilters(Utils.getOrderStatusFilters());
        // Every media source gets a 200 ms duration and no preparation delay, so the sound can
        // reach PLAYBACK_COMPLETED within the idling below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list_view_main);
    }

    @Test
    public void countdownRunningOutOnTheDetailsMarksTheOrderMissedAndClosesTheAcceptScreen() throws Exception {
        // Three seconds left: the details screen opens from the row and Accept opens
        // AcceptActivity before the countdown ends.
        int id = arriving(3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AcceptRejectActivity details = Robolectric.buildActivity(AcceptRejectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        details.accept_onClick(null);
        AcceptActivity accept = Robolectric.buildActivity(AcceptActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertFalse(accept.isFinishing());

        // Up to 6 s for the countdown to end; the accept screen finishing is the sign the order
        // became missed.
        AppTestSupport.waitFor(accept::isFinishing, 6000);
        assertEquals(OrderStatus.TIMED_OUT, LocalDatabase.getInstance(app).getOrder(id).getStatus());
        assertEquals("Missed", ((TextView) details.findViewById(R.id.text_view_order_state)).getText().toString());
        // A missed order hides the details screen's lower action bar.
        assertEquals(View.GONE, details.findViewById(R.id.accept_reject_action_bar_low_layout).getVisibility());
    }

    @Test
    public void countdownRunningOutInTheListMarksTheRowMissedWithASound() throws Exception {
        int id = arriving(2);
        View row = list.getAdapter().getView(0, null, list);
        Order order = (Order) list.getAdapter().getItem(0);
        // The row counts down on the device's clock: let both clocks reach the end.
        Thread.sleep(Math.max(0, order.getCreatedAt().getTime() + order.getExpireIn() * 1000 - System.currentTimeMillis()) + 100);
        // Three seconds of main-looper time let the row's countdown timers run and the 200 ms
        // sound finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(OrderStatus.TIMED_OUT, LocalDatabase.getInstance(app).getOrder(id).getStatus());
        // Utils keeps the last player in a static field; it must have played the order_cancelled
        // sound to the end.
        MediaPlayer player = ReflectionHelpers.getStaticField(Utils.class, "mPlayer");
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.order_cancelled),
                shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        // Rebinding the same row view shows the status the list now holds for it.
        list.getAdapter().getView(0, row, list);
        assertEquals("Missed", ((TextView) row.findViewById(R.id.text_view_status)).getText().toString());
    }

    @Test
    public void missedOrderClosesAnOpenRejectScreen() throws Exception {
        // 300 s left, so the countdown cannot end during the test and only the broadcast closes
        // the screen.
        int id = arriving(300);
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class,
                new Intent().putExtra("orderid", id)).setup().get();
        app.sendBroadcast(new Intent("com.gloriafood.restaurantapp.ORDER_MISSED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reject.isFinishing());
    }

    /** Places a pending order with this many seconds of its countdown left and lets the list fetch it. */
    private int arriving(double secondsLeft) throws Exception {
        // The countdown is expire_in - 60 seconds from created_at.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Worked example: the countdown is 600 − 60 = 540 s, so for 3 s left the order is stamped
        // 537 s in the past.
        long created = System.currentTimeMillis() - (long) ((540 - secondsLeft) * 1000);
        int id = backend.placeOrder("live", 101, new JSONObject().put("expire_in", 600)
                .put("created_at", format.format(new Date(created)))).getInt("id");
        // Fetches at once instead of waiting for the next poll; the wait then gives the list up to
        // 5000 ms to show exactly one order.
        main.pollOrders(false);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        return id;
    }
}
