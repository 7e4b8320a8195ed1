/*
 * Item-click handler for the restaurant list. With a network available, it maps the clicked row to
 * a restaurant from the database, shows the progress bar and asks the activity to select that
 * restaurant; otherwise it shows the no-internet dialog.
 */
package com.zalvotor.restaurantapp.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.zalvotor.restaurantapp.RestaurantDatabase;
import com.zalvotor.restaurantapp.model.Restaurant;

class RestaurantItemClickListener implements AdapterView.OnItemClickListener {

    final RestaurantListActivity activity;
    final RestaurantDatabase db;

    RestaurantItemClickListener(RestaurantListActivity activity,
                                RestaurantDatabase db) {
        this.activity = activity;
        this.db = db;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        if (activity.isNetworkAvailable()) {

            Log.i("Position in adapter", "" + position);
            Log.i("Row id ", "" + id);

            Log.i("Nb restaurant in DB: ", "" + db.getCount());
            // The list position is used directly as an index into the database ids, so the rows
            // must follow the database's order.
            int restaurantId = db.getIdAt(position);
            Log.i("RestaurantId in DB ", "" + restaurantId);
            Restaurant restaurant = db.getRestaurant(restaurantId);

            activity.progressBar.setVisibility(View.VISIBLE);
            activity.selectRestaurant(restaurant);

        } else {
            activity.showNoInternetDialog();
        }
    }
}
