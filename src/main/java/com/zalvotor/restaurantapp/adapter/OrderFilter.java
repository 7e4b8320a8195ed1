/*
 * Computes the orders that OrderAdapter shows. performFiltering keeps orders whose client name,
 * address or space-stripped phone contains the lowercased query, then keeps only those whose
 * status label matches a selected entry in the OrderSession status filters. publishResults
 * installs the result as the adapter's visibleOrders and notifies the list. The lowercased query
 * is also written to the adapter's filterText, which the row highlighting reads.
 */
package com.zalvotor.restaurantapp.adapter;

import android.widget.Filter;

import com.zalvotor.restaurantapp.OrderItem;
import com.zalvotor.restaurantapp.OrderSession;
import com.zalvotor.restaurantapp.model.Order;

import java.util.ArrayList;
import java.util.List;

class OrderFilter extends Filter {
  final OrderAdapter adapter;

  OrderFilter(OrderAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  protected FilterResults performFiltering(CharSequence charSequence) {
    // The query is lowercased once here, so the comparisons below lowercase only the order fields.
    adapter.filterText = charSequence.toString().toLowerCase();

    FilterResults filterResults = new FilterResults();
    // With no orders, values stays null; publishResults then sets visibleOrders to null, and
    // getCount reports 0.
    if (adapter.orders != null) {
      List<Order> originalList = adapter.orders;

      int count = originalList.size();
      ArrayList<Order> textFiltered = new ArrayList<Order>(count);
      ArrayList<Order> statusFiltered = new ArrayList<Order>(count);

      for (int i = 0; i < count; i++) {
        Order order = originalList.get(i);
        if (order == null)
          continue;

        String name = order.getClientName();
        String phone = order.getClientPhone();
        String address = order.getClientAddress();

        // Spaces are removed so that a phone stored as "555 12" becomes "55512" and the query
        // "5551" matches it.
        if (phone != null)
          phone = phone.replaceAll("\\s+", "");

        // An empty query matches any order with at least one non-null name, address or phone.
        if (name != null && name.toLowerCase().contains(adapter.filterText) ||
                address != null && address.toLowerCase().contains(adapter.filterText) ||
                phone != null && phone.toLowerCase().contains(adapter.filterText)) {
          textFiltered.add(order);
        }
      }

      ArrayList<OrderItem> items = OrderSession.getInstance().getStatusFilters();

      for (int i = 0; i < textFiltered.size(); i++) {
        Order order = textFiltered.get(i);
        if (order == null)
          continue;

        // An order is kept when any selected status item's name equals its status label, ignoring
        // case; if no item is selected, the result is empty.
        for (int j = 0; j < items.size(); j++) {
          if ((items.get(j).isSelected())
              && (items.get(j).getName().equalsIgnoreCase(Order.getStatusLabel(order.getStatus())))) {
            statusFiltered.add(order);
            break;
          }
        }
      }

      filterResults.values = statusFiltered;
      filterResults.count = statusFiltered.size();
    }
    return filterResults;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
    adapter.visibleOrders = (ArrayList<Order>) filterResults.values;

    adapter.notifyDataSetChanged();
  }
}
