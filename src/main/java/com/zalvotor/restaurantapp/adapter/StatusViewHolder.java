/*
 * Caches a status row's checkbox and label, so StatusAdapter can rebind a recycled row without
 * looking the views up again.
 */
package com.zalvotor.restaurantapp.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

public class StatusViewHolder {
    private CheckBox checkBox;
    private TextView label;

    /**
     * The label comes first and the checkbox second, the reverse of the field order.
     */
    public StatusViewHolder(TextView label, CheckBox checkBox) {
        this.checkBox = checkBox;
        this.label = label;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getLabel() {
        return label;
    }
}
