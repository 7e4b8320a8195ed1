/*
 * Exercises the order details screen under Robolectric against an in-process backend. Orders are
 * either placed on the server and reached by tapping the main list, or written straight into the
 * local store and selected through the saved current order id. Each test then reads the visible
 * text of the screen's views and the clipboard after the copy action, and checks the read flag in
 * the local store. show and select share the preferences key that the details screen reads its
 * order from, so select must run before the screen is built or restarted. The last test checks the
 * payment-label and number-format helpers directly.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.AcceptRejectActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A tapped order opens its details, is marked read and can be copied. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest {

    private Context app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed in with the tutorial already passed, so the main screen goes
        // straight to the order list.
        backend = AppTestSupport.signInPastTutorial(app);
        // OrderSession is a process-wide instance, so its status filters are reset to the app's
        // own on every run in case another test changed them.
        OrderSession.getInstance().setStatusFilters(Utils.getOrderStatusFilters());
    }

    @Test
    public void tappedOrderShowsItsDetailsIsMarkedReadAndCopies() throws Exception {
        // Every field the screen shows is set here so each one can be matched below; only the
        // returned id is kept.
        int id = backend.placeOrder("live", 101, new JSONObject()
                .put("client_first_name", "Lena").put("client_last_name", "Ortiz")
                .put("client_email", "lena@example.com").put("client_phone", "+1 415 555 0150")
                .put("client_address", "77 Bay St").put("payment", "CARD").put("promo_code", "WELCOME10")
                .put("fulfill_time", "2030-05-04T18:30:00.000Z").put("instructions", "Ring twice")
                .put("items", new JSONArray().put(new JSONObject().put("name", "Margherita Pizza")
                        .put("price", 11.0).put("quantity", 2).put("options", new JSONArray().put(
                                new JSONObject().put("group_name", "Size").put("name", "Large").put("price", 2.0))))))
                .getInt("id");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_main);
        // The main screen fetches in the background, so the test polls for up to five seconds
        // until the single order is listed.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        // Robolectric records the started intent instead of launching the activity, so the intent
        // is taken from the shadow and used to build the details screen by hand.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(AcceptRejectActivity.class.getName(), details.getComponent().getClassName());

        AcceptRejectActivity screen = Robolectric.buildActivity(AcceptRejectActivity.class, details).setup().get();
        assertEquals("Order #" + id, text(screen, R.id.text_view_accept_reject_order_id));
        assertEquals("Pending", text(screen, R.id.text_view_order_state));
        assertEquals("Lena Ortiz", text(screen, R.id.text_view_full_name));
        assertEquals("+1 415 555 0150", text(screen, R.id.text_view_full_phone));
        assertEquals("lena@example.com", text(screen, R.id.text_view_full_email));
        assertEquals("77 Bay St", text(screen, R.id.text_view_full_address));
        // The item line works out as (11.00 + 2.00 for the option) × 2 = 26.00, and the option
        // follows on its own line.
        assertEquals(List.of("2x", "Margherita Pizza", "26.00", "Size: Large (+2.00)"),
                texts(screen.findViewById(R.id.linear_layout_orders_body)));
        // The expected tax is 8.625% of the discounted subtotal: 26.00 − 2.60 = 23.40, and 23.40 ×
        // 0.08625 = 2.018, shown as 2.02.
        assertEquals(List.of("SALES TAX (8.625%)", "2.02"), texts(screen.findViewById(R.id.linear_layout_tax_body)));
        assertEquals("26.00", text(screen, R.id.text_view_accept_reject_subtotal));
        assertEquals("Discount (WELCOME10)", text(screen, R.id.text_view_accept_reject_discount_title));
        // 2.60 is a tenth of the 26.00 subtotal.
        assertEquals("2.60", text(screen, R.id.text_view_accept_reject_discount));
        assertEquals("3.50", text(screen, R.id.text_view_accept_reject_delivery));
        // 28.92 = 23.40 after the discount + 2.02 tax + 3.50 delivery fee.
        assertEquals("28.92", text(screen, R.id.text_view_total_order));
        assertEquals("Total (USD)", text(screen, R.id.text_view_total_order_ammount));
        assertEquals("Card on delivery", text(screen, R.id.text_view_payment));
        // Only the date prefix is asserted, so the formatted time of day is left open.
        assertTrue(text(screen, R.id.text_view_order_later).startsWith("May 4, 2030"));
        assertEquals("Ring twice", text(screen, R.id.text_view_instructions));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_layout_map).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.include_pending).getVisibility());
        // Opening the screen by itself sets the order's read flag in the local store.
        assertTrue(LocalDatabase.getInstance(app).getOrder(id).getIsRead());

        // The click handler is called directly with a null view, so it must work without its view
        // argument.
        screen.copyToClipboard_onClick(null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Copied lines end in CR LF; the whole text is passed as the assertion message so a
        // failure prints it.
        assertTrue(copied, copied.startsWith("ORDER NUMBER: " + id + "\r\n"));
        assertTrue(copied, copied.contains("ITEM: 2x Margherita Pizza 26.00 USD\r\nSize: Large (+2.00)\r\n"));
        assertTrue(copied, copied.contains("TOTAL: 28.92 USD"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Order copied"));
    }

    @Test
    public void acceptedPickupPaidOnlineHidesDeliveryPartsAndOffersCopyAndRefund() throws Exception {
        // Here the returned JSON object is kept rather than its id, since show stores the whole
        // order locally.
        JSONObject order = backend.placeOrder("live", 101, new JSONObject().put("type", "pickup")
                .put("status", "accepted").put("created_minutes_ago", 2).put("payment", "ONLINE"));
        AcceptRejectActivity screen = show(order).get();
        assertEquals("Accepted", text(screen, R.id.text_view_order_state));
        assertEquals("Online, paid", text(screen, R.id.text_view_payment));
        // Each of these sections must be GONE, not merely invisible, for an accepted pickup paid
        // online with no promo, instructions or later time.
        for (int gone : new int[] {R.id.accept_reject_layout_address, R.id.layout_accept_reject_delivery,
                R.id.layout_accept_reject_discount, R.id.linear_layout_instructions, R.id.linear_layout_order_later,
                R.id.include_pending}) {
            assertEquals(View.GONE, screen.findViewById(gone).getVisibility());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_layout_refund).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_copy_to_clipboard).getVisibility());
        // The countdown stays visible for an accepted order.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_view_time_full_order).getVisibility());

        screen.copyToClipboard_onClick(null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("TYPE: Pickup\r\nPICKUP TIME: 20 min\r\n"));
        assertTrue(copied, copied.contains("PAYMENT: Online, paid\r\n"));
        // A pickup's copied text carries neither a fee line nor an address.
        assertFalse(copied, copied.contains("DELIVERY FEE") || copied.contains("ADDRESS:"));
    }

    @Test
    public void anOrderWithGapsInItsDataShowsWholeAndIsSavedRead() throws Exception {
        // No subtotal or delivery fee from the server, a tax without its rate, an empty option slot.
        JSONObject order = backend.placeOrder("live", 101, new JSONObject().put("type", "pickup"));
        // The gaps are made in the object that show then stores, so the screen reads them from the
        // local store.
        order.remove("sub_total_price");
        order.remove("delivery_fee");
        JSONObject tax = order.getJSONArray("taxList").getJSONObject(0);
        tax.remove("rate");
        order.getJSONArray("items").getJSONObject(0).getJSONArray("options").put(JSONObject.NULL);
        AcceptRejectActivity screen = show(order).get();
        // The null option slot adds no line: only the one real option is listed.
        assertEquals(List.of("1x", "House Special", "14.50", "Size: Large (+2.00)"),
                texts(screen.findViewById(R.id.linear_layout_orders_body)));
        // Without a rate the tax row still shows the amount, formatted the same way as other money
        // on the screen.
        assertEquals(Utils.formatMoney("USD", (float) tax.getDouble("amount")),
                texts(screen.findViewById(R.id.linear_layout_tax_body)).get(1));
        // Reading the order back proves the store kept it and set its read flag despite the
        // missing fields.
        assertTrue(LocalDatabase.getInstance(app).getOrder(order.getInt("id")).getIsRead());
    }

    @Test
    public void comingBackWithAnotherOrderShowsItsAddressAndLeavingStopsTheCountdown() throws Exception {
        // Three orders, one with outside_delivery set, a pickup and a plain delivery, are shown in
        // that order on the same activity.
        JSONObject outside = backend.placeOrder("live", 101, new JSONObject().put("outside_delivery", true));
        JSONObject pickup = backend.placeOrder("live", 101, new JSONObject().put("type", "pickup"));
        JSONObject delivery = backend.placeOrder("live", 101, new JSONObject().put("client_address", "77 Bay St"));
        ActivityController<AcceptRejectActivity> details = show(outside, pickup, delivery);
        // For the outside_delivery order the address text view is hidden.
        assertEquals(View.GONE, details.get().findViewById(R.id.accept_reject_address).getVisibility());
        for (JSONObject next : new JSONObject[] {pickup, delivery}) {
            // Each pass stops the screen, points the saved current order id at the next order and
            // brings the screen back, so the screen must reread its order on restart instead of
            // keeping the one it was created with.
            details.pause().stop();
            select(next);
            details.restart().resume();
        }
        // After the pickup and then the delivery, the address section and its text are shown
        // again, so hiding them for an earlier order does not stick.
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.accept_reject_layout_address).getVisibility());
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.accept_reject_address).getVisibility());
        assertEquals("77 Bay St", text(details.get(), R.id.text_view_full_address));

        TextView countdown = details.get().findViewById(R.id.text_view_time_full_order);
        // After destroy three seconds of main-looper time pass; an unchanged text shows the
        // countdown stops updating once the screen is gone.
        details.pause().stop().destroy();
        String shown = countdown.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, countdown.getText().toString());
    }

    /** Stores the orders as a fetch does and opens the details of the first. */
    private ActivityController<AcceptRejectActivity> show(JSONObject... orders) throws Exception {
        // Clears the process-wide store first so orders from earlier tests cannot be opened.
        LocalDatabase.reset();
        // The orders are wrapped in an entries array, the shape storeOrders parses from a fetch
        // response.
        LocalDatabase.getInstance(app).storeOrders(new JSONObject().put("entries", new JSONArray(List.of(orders))).toString());
        select(orders[0]);
        // Built without an intent: the screen finds its order through the id select saved.
        return Robolectric.buildActivity(AcceptRejectActivity.class).setup();
    }

    private void select(JSONObject order) throws Exception {
        // The details screen reads the order to show from current_order_id in this file, so the
        // name and key must match what the screen uses.
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putInt("current_order_id", order.getInt("id")).commit();
    }

    @Test
    public void paymentLabelsAndAmountsFollowTheirRules() {
        // The label depends on the payment type, on whether the order is delivered and, for online
        // payment, on the order status; an unknown type gives an empty string.
        assertEquals("Cash", Utils.getPaymentLabel(app, "CASH", true, OrderStatus.PENDING));
        assertEquals("Card on delivery", Utils.getPaymentLabel(app, "CARD", true, OrderStatus.PENDING));
        assertEquals("Card at pickup", Utils.getPaymentLabel(app, "CARD", false, OrderStatus.PENDING));
        assertEquals("Card by phone", Utils.getPaymentLabel(app, "CARD_PHONE", false, OrderStatus.ACCEPTED));
        assertEquals("Online, pending", Utils.getPaymentLabel(app, "ONLINE", true, OrderStatus.PENDING));
        assertEquals("Online, refunded", Utils.getPaymentLabel(app, "ONLINE", true, OrderStatus.REFUNDED));
        assertEquals("Online, rejected", Utils.getPaymentLabel(app, "ONLINE", false, OrderStatus.TIMED_OUT));
        assertEquals("", Utils.getPaymentLabel(app, "VOUCHER", true, OrderStatus.PENDING));
        // Money is formatted per currency: VND without decimals (12.4 becomes 12), EUR with two
        // (12.40).
        assertEquals("12", Utils.formatMoney("VND", 12.4f));
        assertEquals("12.40", Utils.formatMoney("EUR", 12.4f));
        // Rates are fractions: 0.075 shows as 7.50 and 0.1234 as 12.34, two decimals and no
        // percent sign.
        assertEquals("7.50", Utils.formatPercent(0.075f));
        assertEquals("12.34", Utils.formatPercent(0.1234f));
    }

    private static String text(AcceptRejectActivity screen, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Collects texts depth first in child order, so expected lists follow the layout order;
     * buttons count too since Button extends TextView, and any other view adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
