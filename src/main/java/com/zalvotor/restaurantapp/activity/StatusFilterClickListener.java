/*
 * Click handler that flips the selected flag of the tapped status item and sets that row's
 * checkbox to match.
 */
package com.zalvotor.restaurantapp.activity;

import android.view.View;
import android.widget.AdapterView;

import com.zalvotor.restaurantapp.OrderItem;
import com.zalvotor.restaurantapp.adapter.StatusViewHolder;

class StatusFilterClickListener implements AdapterView.OnItemClickListener {

    final StatusFilterActivity activity;

    StatusFilterClickListener(StatusFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {


        OrderItem item = activity.statusAdapter.getStatus(position);

        // The model is toggled first and the checkbox is then set from it, so the view follows the
        // item.
        if (item.isSelected()) {
            item.setSelected(false);
        } else {
            item.setSelected(true);
        }

        // The row view's tag must be a StatusViewHolder, or this cast fails.
        StatusViewHolder viewHolder = (StatusViewHolder) view.getTag();
        viewHolder.getCheckBox().setChecked(item.isSelected());

    }
}
