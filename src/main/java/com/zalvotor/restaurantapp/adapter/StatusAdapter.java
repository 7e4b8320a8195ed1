/*
 * Shows status filter entries as rows, each with a checkbox and a name, bound from a list of
 * OrderItem objects that the adapter holds by reference. Each row view caches its widgets in a
 * StatusViewHolder. Each checkbox is tagged with its current OrderItem, so a click can be traced
 * back to that item. isNoneChecked reports whether no item is selected.
 */
package com.zalvotor.restaurantapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.OrderItem;

import java.util.ArrayList;

public class StatusAdapter extends BaseAdapter {
    /**
     * Static, so all instances share one inflater, and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    Context context = null;
    ArrayList<OrderItem> statuses = null;

    public StatusAdapter(Context context, ArrayList<OrderItem> statuses) {
        this.context = context;
        this.statuses = statuses;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OrderItem getStatus(int position) {
        return statuses.get(position);
    }

    public ArrayList<OrderItem> getStatuses() {
        return statuses;
    }

    /**
     * Stops at the first selected item; an empty list also returns true.
     */
    public boolean isNoneChecked() {
        boolean noneChecked = true;
        for (int i = 0; i < getCount(); i++) {
            if (getStatus(i).isSelected()) {
                noneChecked = false;
                break;
            }
        }

        return noneChecked;
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public Object getItem(int position) {
        return getStatus(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the row id.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CheckBox checkBoxStatus;
        TextView name;

        OrderItem status = getStatus(i);

        if (view == null) {
            view = inflater.inflate(R.layout.order_status_layout, null);
            name = (TextView) view.findViewById(R.id.text_view_status_row);
            checkBoxStatus = (CheckBox) view.findViewById(R.id.check_box_status);

            StatusViewHolder holder = new StatusViewHolder(name, checkBoxStatus);
            view.setTag(holder);
        } else {
            StatusViewHolder holder = (StatusViewHolder) view.getTag();
            checkBoxStatus = holder.getCheckBox();
            name = holder.getLabel();
        }

        // The tag is reset on every bind, so a recycled checkbox refers to the item it now shows.
        checkBoxStatus.setTag(status);

        checkBoxStatus.setChecked(status.isSelected());
        name.setText(status.getName());
        Typeface tfNew = Typeface
                .createFromAsset(context.getAssets(), "fonts/BrixSansRegular.ttf");
        name.setTypeface(tfNew);

        return view;
    }
}
