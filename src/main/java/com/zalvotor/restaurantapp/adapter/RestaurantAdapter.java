/*
 * Lists restaurants from a RestaurantDatabase, mapping each list position to a restaurant id with
 * getIdAt. Each row is inflated once, and its child views are kept in a RestaurantViewHolder
 * stored as the row's tag. The map bitmap is fetched on a new thread by RestaurantImageTask. The
 * restaurant is stored as the ImageView tag, so SetImageTask can drop a bitmap whose row has since
 * been bound to another restaurant.
 */
package com.zalvotor.restaurantapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.RestaurantDatabase;
import com.zalvotor.restaurantapp.model.Restaurant;

public class RestaurantAdapter extends BaseAdapter {
    /**
     * Static, so all instances share one inflater, and each constructor replaces it with one from
     * its own context.
     */
    private static LayoutInflater inflater = null;
    /**
     * RestaurantImageTask reads this and casts it to Activity, so the context passed in must be an
     * Activity.
     */
    Context context = null;
    private final RestaurantDatabase source;

    public RestaurantAdapter(Context context,
                             RestaurantDatabase source) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.source = source;
    }

    public Restaurant getRestaurant(int restaurantId) {
        return source.getRestaurant(restaurantId);
    }

    @Override
    public int getCount() {
        return source.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The position is mapped to a restaurant id with getIdAt, as in getView.
        return getRestaurant(source.getIdAt(position));
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView textViewRestaurantName;
        TextView textViewRestaurantAddress;
        ImageView imageViewMap;

        if (view == null) {
            view = inflater.inflate(R.layout.restaurant_layout, null);

            textViewRestaurantName = (TextView) view
                    .findViewById(R.id.text_view_restaurant_name);
            textViewRestaurantAddress = (TextView) view
                    .findViewById(R.id.text_view_restaurant_address);
            imageViewMap = (ImageView) view
                    .findViewById(R.id.image_view_restaurant_map);

            RestaurantViewHolder holder = new RestaurantViewHolder(
                    textViewRestaurantName, textViewRestaurantAddress, imageViewMap);
            view.setTag(holder);
        } else {
            RestaurantViewHolder holder = (RestaurantViewHolder) view.getTag();
            textViewRestaurantName = holder.getNameView();
            textViewRestaurantAddress = holder.getAddressView();
            imageViewMap = holder.getMapView();
        }

        // Both typefaces are loaded from assets again on every bind.
        Typeface brixSansLight = Typeface.createFromAsset(
                context.getAssets(), "fonts/BrixSansLight.ttf");

        textViewRestaurantName.setTypeface(Typeface.createFromAsset(
                context.getAssets(), "fonts/BrixSansRegular.ttf"));

        textViewRestaurantAddress.setTypeface(brixSansLight);

        int restaurantId = source.getIdAt(position);
        Restaurant restaurant = source.getRestaurant(restaurantId);
        // Marks which restaurant the row now shows, so a late image for an earlier one is dropped.
        imageViewMap.setTag(restaurant);

        if (restaurant == null) {
            Log.i("RestaurantAdapter", Thread.currentThread().getStackTrace()[1].getMethodName());
        } else {
            textViewRestaurantName.setText(restaurant.getName());
            textViewRestaurantAddress.setText(restaurant.getAddress());
            // Each bind starts its own thread, so a recycled row may have several loads running;
            // only a bitmap whose restaurant still matches the tag is applied.
            new Thread(new RestaurantImageTask(this, restaurant, imageViewMap)).start();
        }

        return view;
    }

}
