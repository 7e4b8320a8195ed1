/*
 * Keeps a restaurant row's name, address and map views, so RestaurantAdapter can rebind a recycled
 * row without calling findViewById again.
 */
package com.zalvotor.restaurantapp.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class RestaurantViewHolder {
    private TextView nameView;
    private TextView addressView;
    private ImageView mapView;

    public RestaurantViewHolder(TextView nameView,
                                TextView addressView,
                                ImageView mapView) {
        this.nameView = nameView;
        this.addressView = addressView;
        this.mapView = mapView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getAddressView() {
        return addressView;
    }

    public ImageView getMapView() {
        return mapView;
    }
}
