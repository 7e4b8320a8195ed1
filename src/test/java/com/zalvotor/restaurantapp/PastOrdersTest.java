/*
 * Covers the main screen while it has no orders: the empty-state text and fetch button, the fetch
 * of recent orders with its progress dialog, and the clear-all dialog with its confirm and cancel
 * buttons. openMain must run before any helper, because it sets the fields the helpers read.
 * clearOrdersShowsTheEmptyList is shared by two tests and checks the list adapter, the local store
 * and the empty state together.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The empty list fetches the last day's orders; all orders can be cleared. */
@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {

    private Context app;
    private BackendServer backend;
    /**
     * Set by openMain and read by the helpers; null until openMain has run.
     */
    private MainActivity main;
    private ListView list;
    private Button fetch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppTestSupport.signInPastTutorial(app);
        OrderSession.getInstance().setStatusFilters(Utils.getOrderStatusFilters());
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list_view_main);
        // The fetch button sits in the empty-state view, which is why clearing checks that it is
        // shown again.
        fetch = main.findViewById(R.id.list_view_main_data_empty_button);
    }

    @Test
    public void emptyListFetchesTheLastDaysOrdersAndClearingEmptiesIt() {
        openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_view_main_data_empty_swiper).getVisibility());
        assertEquals("No orders yet.", text(R.id.list_view_main_data_empty_text_view));
        assertEquals("Fetch orders", fetch.getText().toString());
        fetch.performClick();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        // The listed order comes from the backend's own data; this test placed none.
        assertEquals("Sam Lee", ((Order) list.getAdapter().getItem(0)).getClientName());
        clearOrdersShowsTheEmptyList();
    }

    @Test
    public void aFirstStartThatFoundOrdersWaitingShowsTheEmptyListAfterClearing() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // Removing the flag makes this start count as the first, and that start fetches the
        // waiting order without the fetch button.
        prefs.edit().remove("FirstTimeUse").commit();
        backend.placeOrder("live", 101, null);
        openMain();
        // Waits for the listed order and the GotLatestOrders flag together.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && prefs.getBoolean("GotLatestOrders", false), 5000);
        // The first-start check runs on the main thread within half a second of that flag.
        long settled = System.currentTimeMillis() + 1500;
        // Waits a fixed 1.5 seconds, three times that half-second window, before reading the flag.
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > settled, 3000);
        // The first-start pass writes false, so the default of true would fail this check if the
        // pass had not run.
        assertFalse(prefs.getBoolean("FirstTimeUse", true));
        clearOrdersShowsTheEmptyList();
    }

    private void clearOrdersShowsTheEmptyList() {
        // Called directly with a null view, as a tap would call it.
        main.button_clear_orders_onClick(null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Clear all orders", ((TextView) confirm.findViewById(R.id.text_view_title)).getText().toString());
        // button_try_again is the confirming button of this dialog; clicking it deletes the
        // orders.
        confirm.findViewById(R.id.button_try_again).performClick();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0, 3000);
        // The store is checked as well as the adapter, so a list that only hid its orders would
        // fail.
        assertEquals(0, LocalDatabase.getInstance(main).getOrderCount());
        assertFalse(confirm.isShowing());
        assertEquals("No orders yet.", text(R.id.list_view_main_data_empty_text_view));
        assertTrue(fetch.isShown());
    }

    @Test
    public void fetchShowsProgressTakesOnlyTheLastDayAndCancelKeepsTheOrders() throws Exception {
        openMain();
        // Accepted and created 25 × 60 minutes ago, over a day back, so the fetch is expected to
        // leave it out.
        backend.placeOrder("live", 101, new JSONObject().put("status", "accepted").put("created_minutes_ago", 25 * 60));
        fetch.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing right after the click, before any result arrives.
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        AppTestSupport.waitFor(() -> !progress.isShowing() && list.getAdapter().getCount() > 0, 5000);
        // Only one order, id 1001, is listed, so the order placed over a day ago was not fetched.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1001, ((Order) list.getAdapter().getItem(0)).getId());

        main.button_clear_orders_onClick(null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog; the store still holds the fetched order.
        confirm.findViewById(R.id.button_cancel).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(1, LocalDatabase.getInstance(main).getOrderCount());
    }

    private String text(int id) {
        // Reads from the current main screen, so openMain must have run.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
