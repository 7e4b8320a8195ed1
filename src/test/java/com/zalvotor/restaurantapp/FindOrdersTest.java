/*
 * Checks that the main screen's search box and the StatusFilterActivity narrow the order list.
 * setUp places three orders on the backend: one with no status given, one accepted, and one pickup
 * with a client name. It builds MainActivity and waits until all three are listed. Status ticks
 * live in the OrderSession singleton, which both screens read. setUp reloads them from
 * Utils.getOrderStatusFilters so changes made by one test do not carry into the next. List checks
 * go through waitFor, because the list only changes after looper work runs.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.StatusFilterActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The search box and the status filter screen narrow the order list. */
@RunWith(RobolectricTestRunner.class)
public class FindOrdersTest {

    private ActivityController<MainActivity> main;
    private ListView list;
    private EditText search;
    /**
     * Order ids assigned by the backend, used to tell which orders the list shows.
     */
    private int pending;
    private int accepted;
    private int pickup;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendServer backend = AppTestSupport.signInPastTutorial(app);
        // The singleton outlives each test, so its ticks are reset to the app's defaults before
        // anything is built.
        OrderSession.getInstance().setStatusFilters(Utils.getOrderStatusFilters());
        // No status is given for this order; the test treats it as pending.
        pending = backend.placeOrder("live", 101, new JSONObject().put("client_address", "9 Harbor Rd")
                .put("client_phone", "+1 415 555 0177")).getInt("id");
        accepted = backend.placeOrder("live", 101, new JSONObject().put("status", "accepted")
                .put("client_address", "31 Mission St").put("client_phone", "+1 415 555 0123")).getInt("id");
        pickup = backend.placeOrder("live", 101, new JSONObject().put("type", "pickup")
                .put("client_first_name", "Ana").put("client_last_name", "Ruiz")
                .put("client_phone", "+1 650 555 0100")).getInt("id");

        main = Robolectric.buildActivity(MainActivity.class).setup();
        list = main.get().findViewById(R.id.list_view_main);
        search = main.get().findViewById(R.id.edit_text_main_search);
        // The orders load in the background, so the tests start only once all three are in the
        // adapter.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 5000);
    }

    @Test
    public void searchAndStatusFilterNarrowTheList() {
        // The lowercase query finds "9 Harbor Rd", so matching ignores case. Clearing the query
        // brings all three orders back.
        search.setText("harbor");
        AppTestSupport.waitFor(() -> shownIds().equals(List.of(pending)), 3000);
        search.setText("");
        AppTestSupport.waitFor(() -> shownIds().size() == 3, 3000);

        main.get().button_status_filter_onClick(null);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(StatusFilterActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is stopped as it would be behind the filter screen, so restarting it later
        // makes it re-read the ticks.
        main.pause().stop();

        ActivityController<StatusFilterActivity> filter = Robolectric.buildActivity(StatusFilterActivity.class, next).setup();
        ListView statuses = filter.get().findViewById(R.id.list_view_status);
        assertEquals("Pending", ((TextView) rowView(statuses, 0).findViewById(R.id.text_view_status_row)).getText().toString());
        // Row 0 is Pending; clicking it unticks Pending in the session.
        statuses.performItemClick(rowView(statuses, 0), 0, 0);
        filter.get().onBackPressed();
        filter.pause().stop().destroy();

        main.restart().resume();
        // With Pending unticked, both the untyped order and the pickup order drop out, leaving
        // only the accepted one.
        AppTestSupport.waitFor(() -> shownIds().equals(List.of(accepted)), 3000);
    }

    @Test
    public void searchMatchesNameAddressOrPhoneIgnoringCaseAndHighlightsIt() {
        search.setText("ANA");
        AppTestSupport.waitFor(() -> shownIds().equals(List.of(pickup)), 3000);
        // A pickup order shows the client name in the address view; "Ana" spans characters 0 to 3
        // of "Ana Ruiz".
        assertHighlight(shownRow(R.id.text_view_address), "Ana Ruiz", 0, 3);

        search.setText("mission");
        AppTestSupport.waitFor(() -> shownIds().equals(List.of(accepted)), 3000);
        // "Mission" starts at index 3 of "31 Mission St" and ends at 10.
        assertHighlight(shownRow(R.id.text_view_address), "31 Mission St", 3, 10);

        // The phone is matched and shown without its spaces.
        search.setText("5550123");
        AppTestSupport.waitFor(() -> shownIds().equals(List.of(accepted)), 3000);
        // The shown phone is "+14155550123", so "5550123" runs from index 5 to 12.
        assertHighlight(shownRow(R.id.text_view_phone), "+14155550123", 5, 12);

        // A match whose status is not ticked stays hidden.
        OrderSession.getInstance().getStatusFilters().get(1).setSelected(false);
        search.setText("mission");
        AppTestSupport.waitFor(() -> shownIds().isEmpty(), 3000);
    }

    @Test
    public void statusScreenShowsTheTicksAndKeepsThemWhenAllAreUnticked() {
        // Missed (index 3) is unticked before the screen opens, to check that the rows mirror the
        // session.
        OrderSession.getInstance().getStatusFilters().get(3).setSelected(false);
        ActivityController<StatusFilterActivity> filter = Robolectric.buildActivity(StatusFilterActivity.class).setup();
        ListView statuses = filter.get().findViewById(R.id.list_view_status);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < statuses.getAdapter().getCount(); i++) {
            View row = rowView(statuses, i);
            CheckBox box = row.findViewById(R.id.check_box_status);
            shown.add(((TextView) row.findViewById(R.id.text_view_status_row)).getText() + "=" + box.isChecked());
            if (box.isChecked()) {
                // Each ticked row is clicked so that, by the end, every status is unticked.
                statuses.performItemClick(row, i, i);
                assertFalse(box.isChecked());
            }
        }
        assertEquals(List.of("Pending=true", "Accepted=true", "Rejected=true", "Missed=false", "Refunded=true"), shown);
        filter.get().finish();
        filter.pause().stop().destroy();
        List<Boolean> kept = new ArrayList<>();
        for (OrderItem item : OrderSession.getInstance().getStatusFilters()) {
            kept.add(item.isSelected());
        }
        // Unticking every status and leaving the screen does not reach the session: the earlier
        // ticks, with only Missed off, are kept.
        assertEquals(List.of(true, true, true, false, true), kept);
    }

    private TextView shownRow(int viewId) {
        return rowView(list, 0).findViewById(viewId);
    }

    private static void assertHighlight(TextView view, String text, int start, int end) {
        assertEquals(text, view.getText().toString());
        Spanned spanned = (Spanned) view.getText();
        // Exactly one highlight span is expected, covering the matched range.
        BackgroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, spanned.getSpanStart(spans[0]));
        assertEquals(end, spanned.getSpanEnd(spans[0]));
    }

    private List<Integer> shownIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Order) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so rows can be read even for
        // positions the ListView has not laid out.
        return list.getAdapter().getView(position, null, list);
    }
}
