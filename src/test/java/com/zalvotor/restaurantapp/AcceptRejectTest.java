/*
 * Robolectric tests for accepting and rejecting an order. Each test stores an order from the test
 * BackendServer in LocalDatabase, then drives AcceptActivity, RejectActivity or
 * AcceptRejectActivity. It then checks the local status, the server's copy and what the screen
 * shows. Orders placed in the "live" environment exist on the restaurant's server, while the one
 * from "test" does not, so the first request fails and brings up the retry dialog. setUp signs in
 * and starts from a fresh database; tearDown removes the SMS service that one test installs.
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
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.android.internal.telephony.ISms;
import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.AcceptActivity;
import com.zalvotor.restaurantapp.activity.AcceptRejectActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.RejectActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;

/** An order is accepted or rejected on the server and saved so. */
@RunWith(RobolectricTestRunner.class)
public class AcceptRejectTest {

    private Context app;
    private BackendServer backend;
    /**
     * Reassigned in the SMS test once MainActivity has started.
     */
    private LocalDatabase database;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // signInPastTutorial returns the backend that the tests place orders on and read them back
        // from.
        backend = AppTestSupport.signInPastTutorial(app);
        // Reset before getInstance so that this test does not see orders stored by an earlier one.
        LocalDatabase.reset();
        database = LocalDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        // The shadow service registry and the platform keep the SMS service for the rest of the
        // run: take the phone's away again.
        Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.remove("isms");
        // TelephonyManager caches the service in this static field, so the field must be cleared
        // along with the registry entry.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
    }

    @Test
    public void acceptTellsTheServerSavesTheOrderAcceptedAndTextsTheSummary() throws Exception {
        // A phone at Sakura Sushi Bar: the SMS service is present, and the restaurant's data from the
        // server, loaded by the main screen, gives the number for the summaries.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getReturnType() == IBinder.class ? new Binder()
                        : method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false : null);
        // Installed before MainActivity starts, so the app finds the SMS service present.
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        // The server data for restaurant 103 supplies the number the summary is sent to.
        AppTestSupport.signIn(app, "kenji@sakurasushi.ca", "sakura123", 103);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 5000 ms for the number that MainActivity loads from the server.
        AppTestSupport.waitFor(() -> !Utils.getSmsNumber(app).isEmpty(), 5000);
        database = LocalDatabase.getInstance(app);
        // Only the first name is set; the summary check below expects the backend's full customer
        // name.
        int id = fetch(backend.placeOrder("live", 103, new JSONObject().put("client_first_name", "Lena")));

        AcceptRejectActivity details = details(id);
        // A null view is enough for the handler to start AcceptActivity, which is checked next.
        details.accept_onClick(null);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(AcceptActivity.class.getName(), next.getComponent().getClassName());
        AcceptActivity accept = Robolectric.buildActivity(AcceptActivity.class, next).setup().get();
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("35");
        // confirmedAt must be no earlier than one second before this moment, so a time left over
        // from before the click fails.
        long before = System.currentTimeMillis();
        accept.accept_confirm_onClick(accept.findViewById(R.id.button_accept_confirm));
        // The screen finishing marks the end of the accept round trip.
        AppTestSupport.waitFor(accept::isFinishing, 5000);

        Order saved = database.getOrder(id);
        assertEquals(OrderStatus.ACCEPTED, saved.getStatus());
        assertEquals(35, saved.getDeliveryTime());
        assertTrue(saved.getConfirmedAt().getTime() >= before - 1000);
        JSONObject server = backend.order("live", id);
        assertEquals("accepted", server.getString("status"));
        assertEquals(35, server.getInt("delivery_time"));
        // The summary is sent as a multipart message, so its parts are joined before checking.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+1 416 555 0133", sent.getDestinationAddress());
        String text = String.join("", sent.getParts());
        // Each line ends in CRLF, and the order number line comes first.
        assertTrue(text, text.startsWith("Order number: " + id + "\r\n"));
        assertTrue(text, text.contains("Delivery time: 35 min\r\n"));
        assertTrue(text, text.contains("Name: Lena Morgan\r\n"));
    }

    @Test
    public void acceptRefusesMinutesOutsideOneTo999() throws Exception {
        int id = fetch(backend.placeOrder("live", 101, null));
        AcceptActivity accept = accept(id);
        EditText minutes = accept.findViewById(R.id.edit_text_delivery_time);
        // Empty, 0 and 1000 all fail the 1 to 999 range with the same toast. The value is passed
        // as the assertion message, so a failure names the case that failed.
        for (String value : new String[] {"", "0", "1000"}) {
            minutes.setText(value);
            accept.accept_confirm_onClick(null);
            assertEquals(value, "Enter a time between 1 and 999 minutes.", ShadowToast.getTextOfLatestToast());
        }
        // A non-digit entry gets its own toast, distinct from the range one.
        minutes.setText("4a");
        accept.accept_confirm_onClick(null);
        assertEquals("Enter the time in minutes, digits only.", ShadowToast.getTextOfLatestToast());
        // After refused input, the progress circle stays hidden and neither the local order nor
        // the server order changes.
        assertEquals(View.INVISIBLE, accept.findViewById(R.id.progress_circle_accept).getVisibility());
        assertEquals(OrderStatus.PENDING, database.getOrder(id).getStatus());
        assertEquals("pending", backend.order("live", id).getString("status"));
    }

    @Test
    public void orderForLaterNeedsNoMinutesAndPickupSendsNone() throws Exception {
        // fulfill_in_minutes makes this an order for later, whose screen hides the minutes field,
        // so confirming with nothing typed must succeed.
        int later = fetch(backend.placeOrder("live", 101, new JSONObject().put("fulfill_in_minutes", 120)));
        AcceptActivity accept = accept(later);
        assertEquals(View.GONE, accept.findViewById(R.id.layout_accept_order_now).getVisibility());
        assertEquals(View.VISIBLE, accept.findViewById(R.id.layout_accept_order_later).getVisibility());
        assertEquals("Have the order delivered at this time.",
                ((TextView) accept.findViewById(R.id.text_view_accept_delivery_later_info)).getText().toString());
        accept.accept_confirm_onClick(null);
        AppTestSupport.waitFor(accept::isFinishing, 5000);
        assertEquals(OrderStatus.ACCEPTED, database.getOrder(later).getStatus());
        assertEquals("accepted", backend.order("live", later).getString("status"));

        // A pickup order labels the field as pickup time. The minutes are kept locally, but the
        // server record gets no delivery_time.
        int pickup = fetch(backend.placeOrder("live", 101, new JSONObject().put("type", "pickup")));
        accept = accept(pickup);
        assertEquals("Pickup time (minutes)",
                ((TextView) accept.findViewById(R.id.text_view_accept_delivery)).getText().toString());
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("15");
        accept.accept_confirm_onClick(null);
        AppTestSupport.waitFor(accept::isFinishing, 5000);
        assertEquals(15, database.getOrder(pickup).getDeliveryTime());
        assertEquals("accepted", backend.order("live", pickup).getString("status"));
        assertFalse(backend.order("live", pickup).has("delivery_time"));
    }

    @Test
    public void acceptFailureOffersRetryThatTriesAgain() throws Exception {
        // This order is stored locally but unknown to the live server, so the first accept fails.
        int id = fetch(unknownToTheServer());
        AcceptActivity accept = accept(id);
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("30");
        accept.accept_confirm_onClick(null);
        Dialog dialog = waitForRetryDialog();
        // While the retry dialog is up, the spinner is hidden and the order is still pending.
        assertEquals(View.INVISIBLE, accept.findViewById(R.id.progress_circle_accept).getVisibility());
        assertEquals(OrderStatus.PENDING, database.getOrder(id).getStatus());

        // Placing an order with the same id on the live server lets the retry succeed.
        backend.placeOrder("live", 101, new JSONObject().put("id", id));
        dialog.findViewById(R.id.button_try_again).performClick();
        AppTestSupport.waitFor(accept::isFinishing, 5000);
        assertEquals(OrderStatus.ACCEPTED, database.getOrder(id).getStatus());
        // The retry sends the 30 minutes typed before the failure.
        assertEquals(30, backend.order("live", id).getInt("delivery_time"));
    }

    @Test
    public void rejectTellsTheServerTheReasonAndSavesTheOrderRejected() throws Exception {
        int id = fetch(backend.placeOrder("live", 101, new JSONObject().put("client_phone", "+1 415 555 0150")));
        // Keeping the controller lets the details screen be stopped now and brought back after the
        // reject.
        ActivityController<AcceptRejectActivity> details = detailsController(id);
        details.get().reject_onClick(null);
        Intent next = shadowOf(details.get()).getNextStartedActivity();
        assertEquals(RejectActivity.class.getName(), next.getComponent().getClassName());
        // Paused and stopped as when RejectActivity covers it, so the restart below must reload
        // the order.
        details.pause().stop();

        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class, next).setup().get();
        // The call button is labeled with the order's client phone.
        assertEquals("+1 415 555 0150", ((Button) reject.findViewById(R.id.button_reject_call)).getText().toString());
        ((EditText) reject.findViewById(R.id.edit_text_reject_reason)).setText("Plus de pâte");
        // The reason contains non-ASCII letters and must reach the server and the database
        // unchanged.
        reject.reject_mark_onClick(reject.findViewById(R.id.button_reject_mark));
        AppTestSupport.waitFor(reject::isFinishing, 5000);

        assertEquals(OrderStatus.REJECTED, database.getOrder(id).getStatus());
        assertEquals("Plus de pâte", database.getOrder(id).getRejectReason());
        assertEquals("rejected", backend.order("live", id).getString("status"));
        assertEquals("Plus de pâte", backend.order("live", id).getString("reject_reason"));
        // Back on the details screen, the order shows as rejected with its reason, and the low
        // action bar is gone.
        details.restart().resume();
        assertEquals("Rejected", ((TextView) details.get().findViewById(R.id.text_view_order_state)).getText().toString());
        assertEquals("Plus de pâte", ((TextView) details.get().findViewById(R.id.text_view_reject_reason)).getText().toString());
        assertEquals(View.GONE, details.get().findViewById(R.id.accept_reject_action_bar_low_layout).getVisibility());
    }

    @Test
    public void rejectIsBlockedOnFirstUseAndCallsTheCustomerOnlyWithASim() throws Exception {
        int id = fetch(backend.placeOrder("live", 101, new JSONObject().put("client_phone", "+14155550150")));
        // Setting FirstTimeUse to true makes the details screen refuse reject with a toast and
        // start nothing.
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimeUse", true).commit();
        AcceptRejectActivity details = details(id);
        details.reject_onClick(null);
        assertEquals("This time please accept the order.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());

        // RejectActivity takes its order from the orderid extra.
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class,
                new Intent().putExtra("orderid", id)).setup().get();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM the call is refused by a toast; once the SIM is ready, an ACTION_CALL intent
        // starts.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        reject.reject_call_onClick(null);
        assertEquals("This device cannot make phone calls.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reject).getNextStartedActivity());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        reject.reject_call_onClick(null);
        Intent call = shadowOf(reject).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI carries the stored number unchanged.
        assertEquals("tel:+14155550150", call.getDataString());
    }

    @Test
    public void rejectScreenForAnOrderNoLongerStoredCloses() {
        // Only create() runs: with no order 4242 in the fresh database, the screen finishes in
        // onCreate.
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class,
                new Intent().putExtra("orderid", 4242)).create().get();
        assertTrue(reject.isFinishing());
    }

    @Test
    public void rejectFailureOffersRetryThatTriesAgain() throws Exception {
        int id = fetch(unknownToTheServer());
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class,
                new Intent().putExtra("orderid", id)).setup().get();
        // A null view is enough to submit the reject.
        reject.reject_mark_onClick(null);
        Dialog dialog = waitForRetryDialog();
        assertEquals(View.INVISIBLE, reject.findViewById(R.id.progress_circle_reject).getVisibility());
        assertEquals(OrderStatus.PENDING, database.getOrder(id).getStatus());

        // Once the live server holds the id, the retry goes through and the order ends up rejected
        // on both sides.
        backend.placeOrder("live", 101, new JSONObject().put("id", id));
        dialog.findViewById(R.id.button_try_again).performClick();
        AppTestSupport.waitFor(reject::isFinishing, 5000);
        assertEquals(OrderStatus.REJECTED, database.getOrder(id).getStatus());
        assertEquals("rejected", backend.order("live", id).getString("status"));
    }

    /** An order the restaurant's server does not hold yet (one of the test environment's). */
    private JSONObject unknownToTheServer() throws Exception {
        // The "test" environment, restaurant 201 and id 1500 keep this order off the live server
        // until a test places it there.
        return backend.placeOrder("test", 201, new JSONObject().put("id", 1500));
    }

    private Dialog waitForRetryDialog() {
        // Waits up to 5000 ms for the latest dialog to be showing.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title check fails the test if some other dialog came up instead.
        assertEquals("Connection problem", ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        return dialog;
    }

    private AcceptActivity accept(int id) {
        // AcceptActivity reads its order from the orderid extra.
        return Robolectric.buildActivity(AcceptActivity.class, new Intent().putExtra("orderid", id)).setup().get();
    }

    private int fetch(JSONObject order) throws Exception {
        // storeOrders takes a list payload, so the single order is wrapped as
        // {"count":1,"entries":[order]}; the id returned is the order's own.
        database.storeOrders(new JSONObject().put("count", 1).put("entries", new JSONArray().put(order)).toString());
        return order.getInt("id");
    }

    private AcceptRejectActivity details(int id) {
        return detailsController(id).get();
    }

    private ActivityController<AcceptRejectActivity> detailsController(int id) {
        // AcceptRejectActivity reads its order from the current_order_id preference rather than an
        // extra, so the id is committed before setup.
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putInt("current_order_id", id).commit();
        return Robolectric.buildActivity(AcceptRejectActivity.class).setup();
    }
}
