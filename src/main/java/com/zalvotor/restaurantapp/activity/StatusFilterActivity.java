/*
 * Lets the user edit a working set of status filters held by StatusAdapter, and writes that set to
 * the OrderSession singleton only as the screen closes.
 */
package com.zalvotor.restaurantapp.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.OrderItem;
import com.zalvotor.restaurantapp.OrderSession;
import com.zalvotor.restaurantapp.adapter.StatusAdapter;

import java.util.ArrayList;

/**
 * Ticks order statuses on and off. The choice is stored when the screen is left, and MainActivity
 * filters its list again in onStart.
 */
public class StatusFilterActivity extends BaseActivity {

    StatusAdapter statusAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "StatusFilter screen";
        setContentView(R.layout.activity_status_filter);

        // The rows edit copies, so unticking every status leaves the stored selection as it was
        ArrayList<OrderItem> statuses = new ArrayList<OrderItem>();
        for (OrderItem item : OrderSession.getInstance().getStatusFilters()) {
            statuses.add(new OrderItem(item.getName(), item.isSelected()));
        }
        statusAdapter = new StatusAdapter(this, statuses);

        ListView statusListView = (ListView) findViewById(R.id.list_view_status);
        statusListView.setAdapter(statusAdapter);
        statusListView.setOnItemClickListener(new StatusFilterClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not a finish, such as another screen opening on top, saves nothing; an
        // all-unticked set is never saved.
        if (isFinishing() && !statusAdapter.isNoneChecked()) {
            // The adapter's edited copies become the session's filters, replacing the previous
            // list.
            OrderSession.getInstance().setStatusFilters(statusAdapter.getStatuses());
        }
    }
}
