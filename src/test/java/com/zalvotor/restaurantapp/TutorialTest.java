/*
 * Drives the first-use tutorial on MainActivity against the backend fake, with restaurant 102
 * signed in. Progress lives in the login preferences: FirstTimeStep holds steps 1 to 4, and
 * FirstTimeUse, TestOrderMissed and FirstTimeAnotherOrder record how it ended. Tests either walk
 * the steps by clicks and fetched orders, or seed a step and rebuild the screen. Timed behaviour
 * is driven by idling the main looper. The screen, the test button's state and the list contents
 * are then asserted.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.AcceptActivity;
import com.zalvotor.restaurantapp.activity.AcceptRejectActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

/** The first-use tutorial walks steps 1 to 4 around a test order the server creates. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private Context app;
    private BackendServer backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppTestSupport.backend();
        // Every test starts signed in to restaurant 102; the placed orders and the step checks
        // depend on that restaurant.
        AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 102);
        prefs = app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // Copies the app's order status filters into the OrderSession singleton before any
        // MainActivity is built, so the list filters orders as the app sets them.
        OrderSession.getInstance().setStatusFilters(Utils.getOrderStatusFilters());
    }

    @Test
    public void newUserWalksTheTutorialAroundATestOrderAndThenSendsAnother() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.list_view_main);

        // Step 1, once the first fetch came back empty.
        AppTestSupport.waitFor(() -> prefs.getInt("FirstTimeStep", -1) == 1, 5000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tutorial).getVisibility());
        assertEquals("Welcome!", text(main, R.id.text_view_tutorial_header));
        // During the tutorial the test-order button does not take clicks.
        assertFalse(main.findViewById(R.id.layout_test_button).isClickable());

        // Step 2: Start asks the server for a test order.
        main.findViewById(R.id.button_tutorial).performClick();
        // The step number advances on the click itself. The header text is read only after the
        // looper has run for 700 ms.
        assertEquals(2, prefs.getInt("FirstTimeStep", -1));
        // Advancing the main looper 700 ms runs posted work before the header is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("A test order is on its way", text(main, R.id.text_view_tutorial_header));

        // Step 3, when the test order is listed.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(3, prefs.getInt("FirstTimeStep", -1));
        assertEquals("Tap the test order and accept it", text(main, R.id.text_view_tutorial_header));
        // The single listed order is the server's test order, shown with the client name "Test
        // Order".
        assertEquals("Test Order", ((Order) list.getAdapter().getItem(0)).getClientName());

        // Accepting it, then step 4 back on the list, and Finish.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AcceptRejectActivity details = Robolectric.buildActivity(AcceptRejectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Pausing and stopping main mimics the details screen covering it. The restart and resume
        // below then run the return path that moves the tutorial to step 4.
        controller.pause().stop();
        details.accept_onClick(null);
        AcceptActivity accept = Robolectric.buildActivity(AcceptActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("10");
        accept.accept_confirm_onClick(null);
        AppTestSupport.waitFor(accept::isFinishing, 5000);
        // Step 4 is reached once main comes back to the foreground after the accept screen has
        // finished.
        controller.restart().resume();
        assertEquals(4, prefs.getInt("FirstTimeStep", -1));
        assertEquals("All done, you are ready for real orders", text(main, R.id.text_view_tutorial_header));
        assertEquals("Finish", text(main, R.id.button_tutorial));
        main.findViewById(R.id.button_tutorial).performClick();
        // Finish ends first use: FirstTimeUse becomes false, the header hides and the test button
        // is enabled with white text, where step 3 showed it grey.
        assertFalse(prefs.getBoolean("FirstTimeUse", true));
        assertEquals(View.GONE, main.findViewById(R.id.text_view_tutorial_header).getVisibility());
        View layer = main.findViewById(R.id.layout_tutorial);
        // The check passes whether the layer is hidden or only its dimming background is removed.
        assertTrue("the list stays dimmed", layer.getVisibility() == View.GONE || layer.getBackground() == null);
        assertTrue(main.findViewById(R.id.layout_test_button).isClickable());
        assertEquals(Color.WHITE, ((Button) main.findViewById(R.id.button_test)).getCurrentTextColor());

        // The test order button now sends another.
        main.findViewById(R.id.layout_test_button).performClick();
        // A second order in the list shows that the button requests a new test order after the
        // tutorial.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5000);
    }

    @Test
    public void reopeningMidTutorialRedrawsTheStoredStep() {
        // A stored step is read when the screen is created, so setting it first stands for
        // reopening the app mid-tutorial.
        prefs.edit().putInt("FirstTimeStep", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tutorial).getVisibility());
        assertEquals("Tap the test order and accept it", text(main, R.id.text_view_tutorial_header));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_view_arrow).getVisibility());
        // At step 3 the arrow points at the order, and the tutorial button is hidden because
        // accepting the order is the next action.
        assertEquals(View.GONE, main.findViewById(R.id.button_tutorial).getVisibility());
        assertFalse(main.findViewById(R.id.layout_test_button).isClickable());
        assertEquals(Color.GRAY, ((Button) main.findViewById(R.id.button_test)).getCurrentTextColor());

        prefs.edit().putInt("FirstTimeStep", 2).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("A test order is on its way", text(main, R.id.text_view_tutorial_header));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_view_tutorial).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.image_view_arrow).getVisibility());
        // Redrawing step 2 shows the image and hides the arrow without moving the stored step on.
        assertEquals(2, prefs.getInt("FirstTimeStep", -1));
    }

    @Test
    public void stepThreeOpensWithAStoredOrderThatNoLongerReads() throws Exception {
        // A stored test order that no longer parses; the live server holds no order to fetch.
        JSONObject order = backend.placeOrder("test", 201, new JSONObject().put("source", "test")).put("is_read", JSONObject.NULL);
        LocalDatabase.reset();
        // The order is stored in the "entries" form that storeOrders reads, with is_read set to
        // null, and step 3 must still draw its header.
        LocalDatabase.getInstance(app).storeOrders(new JSONObject().put("entries", new JSONArray().put(order)).toString());
        prefs.edit().putInt("FirstTimeStep", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Tap the test order and accept it", text(main, R.id.text_view_tutorial_header));
    }

    @Test
    public void aMissedTestOrderEndsTheTutorial() throws Exception {
        // Any media source gets a 200 ms duration and no preparation delay, so sounds the screen
        // plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        prefs.edit().putInt("FirstTimeStep", 2).commit();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Five seconds of the test order's countdown left.
        int id = backend.placeOrder("live", 102, new JSONObject().put("source", "test").put("expire_in", 600)
                .put("created_at", format.format(new Date(System.currentTimeMillis() - 535_000)))).getInt("id");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_main);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        // Once the seeded step-2 order is listed, a short idle moves the tutorial to step 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, prefs.getInt("FirstTimeStep", -1));

        // Six seconds of looper time pass the end of the countdown, so the order counts as missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(prefs.getBoolean("TestOrderMissed", false));
        // A missed test order ends first use, and the tutorial header and the disabled test button
        // both go.
        assertFalse(prefs.getBoolean("FirstTimeUse", true));
        assertEquals(View.GONE, main.findViewById(R.id.text_view_tutorial_header).getVisibility());
        assertTrue(main.findViewById(R.id.layout_test_button).isClickable());
        // During the tutorial the missed test order is not stored as missed.
        assertEquals(OrderStatus.PENDING, LocalDatabase.getInstance(app).getOrder(id).getStatus());
    }

    @Test
    public void aTestOrderLateByNineSecondsEndsTheTutorial() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_main);
        AppTestSupport.waitFor(() -> prefs.getInt("FirstTimeStep", -1) == 1, 5000);
        // Start asks the server for a test order, and the wait that follows runs without that
        // order being listed.
        main.findViewById(R.id.button_tutorial).performClick();

        // 9500 ms of looper time goes past the nine seconds in the test name. The tutorial then
        // ends with the empty-list view showing and the test button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        assertTrue(prefs.getBoolean("FirstTimeAnotherOrder", false));
        assertFalse(prefs.getBoolean("FirstTimeUse", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_view_main_data_empty_view).getVisibility());
        assertTrue(main.findViewById(R.id.layout_test_button).isClickable());
        // The late test order still comes in.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
    }

    /**
     * Reads a TextView's text on the main screen; it fails with a cast error if the id is not a
     * TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
