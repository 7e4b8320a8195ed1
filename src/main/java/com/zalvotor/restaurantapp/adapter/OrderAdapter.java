/*
 * Backs the order list, showing only orders that pass an OrderFilter and highlighting the filter
 * text in each row. setOrders stores the full list, points visibleOrders at it, then starts the
 * filter, whose publishResults replaces visibleOrders with the filtered list and refreshes the
 * view. getView binds each visible order into an OrderItemView and checks each pending order
 * against its expiry window, saving timed-out orders to the LocalDatabase. filterText is shared
 * with OrderFilter, which lowercases and stores the query on each run.
 */
package com.zalvotor.restaurantapp.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.zalvotor.restaurantapp.LocalDatabase;
import com.zalvotor.restaurantapp.OrderItemView;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;

import java.util.Date;
import java.util.List;

public class OrderAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final LocalDatabase store;
    /**
     * orders is the full list from setOrders; visibleOrders is what the list shows, either that
     * same list or the filter's result list.
     */
    List<Order> orders = null;
    List<Order> visibleOrders = null;

    /**
     * Rewritten by OrderFilter on each run and read by highlightMatch; while it is empty,
     * highlightMatch returns null and nothing is highlighted.
     */
    String filterText = "";

    private OrderFilter orderFilter = new OrderFilter(this);

    public OrderAdapter(Context context, LocalDatabase store) {
        // Null arguments are only logged, and construction goes on with the null values stored.
        if (context == null || store == null) {
            Log.i("OrderAdapter", Thread.currentThread().getStackTrace()[1].getMethodName());
        }

        this.context = context;
        this.store = store;
    }

    // Highlights the first occurrence of the current filter text; when spaces are
    // ignored the lowercased text without spaces is shown instead of the original.
    private Spannable highlightMatch(String text, boolean ignoreSpaces) {
        if (text == null || text.length() <= 0 || filterText == null || filterText.length() <= 0)
            return null;

        // Both sides are lowercased, so matching ignores case: text "Main St 5" with filter "st"
        // matches at 5..7, and that range of the original text is highlighted.
        String lowerText = new String(text).toLowerCase();

        String filtText = new String(filterText).toLowerCase();

        if (ignoreSpaces) {
            // With spaces ignored, phone "555 12 34" and filter "51" become "5551234" and "51",
            // giving the span 2..4 over the compacted text.
            lowerText = lowerText.replaceAll("\\s+", "");
            filtText = filtText.replaceAll("\\s+", "");
        }

        // Checked again because text or a filter made only of whitespace is empty once spaces are
        // removed.
        if (lowerText == null || lowerText.length() <= 0 || filtText == null || filtText.length() <= 0)
            return null;

        if (lowerText.contains(filtText)) {
            int startPos = lowerText.indexOf(filtText);
            int endPos = startPos + filtText.length();

            if (startPos != -1) {
                Spannable spannable;
                spannable = Spannable.Factory.getInstance().newSpannable(ignoreSpaces ? lowerText : text);

                // Opaque yellow background (ARGB) marks the match.
                BackgroundColorSpan highlightSpan = new BackgroundColorSpan(0xFFFFFF00);

                // EXCLUSIVE_EXCLUSIVE keeps the highlight from growing when text is inserted at
                // either edge.
                spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spannable;
            }
        }

        return null;
    }

    /**
     * Clears both lists in place, which also empties the list that was passed to setOrders; no
     * change notification is sent here.
     */
    public void clearOrders() {
        if (orders != null)
            orders.clear();
        if (visibleOrders != null)
            visibleOrders.clear();
    }

    public void setOrders(List<Order> orders) {
        // A null list is ignored, so the previous orders stay shown.
        if (orders == null)
            return;
        this.orders = orders;
        // Until the filter publishes its result, the unfiltered list is shown through the
        // notifyDataSetChanged below.
        visibleOrders = orders;
        if (filterText != null)
            orderFilter.filter(filterText); // this will trigger an update at the end
        this.notifyDataSetChanged();
    }

    /**
     * Looks at the full list, so this is false when orders exist but every one is filtered out.
     */
    public boolean hasNoOrders() {
        return (orders == null) || (orders.size() == 0);
    }

    @Override
    public int getCount() {
        if (visibleOrders == null) return 0;
        return visibleOrders.size();
    }

    @Override
    public Filter getFilter() {
        return orderFilter;
    }

    @Override
    public Object getItem(int position) {
        if (visibleOrders == null) return null;
        // A position past the end returns null rather than throwing.
        if (visibleOrders.size() <= position) {
            return null;
        }
        return visibleOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Order order;
        OrderItemView itemView;

        // A recycled row view is reused when the list supplies one; otherwise a new one is created
        // and tied to this adapter.
        if (view == null) {
            itemView = new OrderItemView(this.context, this);
        } else {
            itemView = (OrderItemView) view;
        }
        order = null;

        if (visibleOrders != null) {
            order = visibleOrders.get(position);
        }

        if (order == null) {
            Log.i("OrderAdapter", Thread.currentThread().getStackTrace()[1].getMethodName());
        } else {
            itemView.setOrderId(order.getId());

            // Pickup orders show the client name in the address slot; all other types show the
            // client address.
            if (order.getType().contains("pickup")) {
                Spannable match = highlightMatch(order.getClientName(), false);
                if (match != null) {
                    itemView.setAddress(match);
                } else {
                    itemView.setAddress(order.getClientName());
                }
            } else {
                Spannable match = highlightMatch(order.getClientAddress(), false);
                if (match != null) {
                    itemView.setAddress(match);
                } else {
                    itemView.setAddress(order.getClientAddress());
                }

            }

            // The phone is matched with spaces ignored, in line with OrderFilter, which strips
            // spaces from the phone before comparing.
            Spannable match = highlightMatch(order.getClientPhone(), true);
            if (match != null) {
                itemView.setPhoneNumber(match);
            } else {
                itemView.setPhoneNumber(order.getClientPhone());
            }

            itemView.updateAppearance(order.getIsRead(), order.getType());

            itemView.setIsFirstTime(order.getIsFirstTime());
            itemView.setTotalPrice(order.getTotalPrice());

            // Pending orders either keep counting down or time out once their window has passed.
            if (order.getStatus() == OrderStatus.PENDING) {
                Date now = new Date();
                long elapsed = 0;
                long timerDuration = 0;
                long timestamp = (order.getCreatedAt()).getTime();
                // For example, created 30 s ago with a 120 s timeout gives a 90 000 ms timer.
                elapsed = (now.getTime() - timestamp);
                // expireIn is treated as seconds and scaled to milliseconds so it can be compared
                // with elapsed.
                timerDuration = order.getExpireIn() * 1000;
                // A creation time at or after now (elapsed <= 0), or a window already spent, goes
                // to the timed-out branch; an expireIn of 0 always times out.
                if (elapsed < timerDuration && elapsed > 0) {

                    itemView.setState(OrderStatus.PENDING);
                    itemView.startTimer(timerDuration - elapsed);
                } else {
                    order.setStatus(OrderStatus.TIMED_OUT);
                    // The new status is saved, so later binds and reloads see the order as timed
                    // out.
                    store.updateOrder(order);
                    itemView.setState(OrderStatus.TIMED_OUT);
                }
            }
            // Runs for every order: it repeats the state just set for pending orders and gives all
            // other orders their own status.
            itemView.setState(order.getStatus());
        }
        return itemView;
    }
}
