/*
 * Shows the signed-in user's restaurants from the shared RestaurantDatabase and starts a
 * background restaurant login when one is tapped. The assignment receiver is registered only
 * between onResume and onPause. RestaurantListTask runs on the first resume, and again on any
 * resume where the restaurant-count-changed flag is set. Worker threads change the screen only
 * through the runOnUiThread wrappers at the end.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.RestaurantDatabase;
import com.zalvotor.restaurantapp.RestaurantListTask;
import com.zalvotor.restaurantapp.adapter.RestaurantAdapter;
import com.zalvotor.restaurantapp.model.Restaurant;
import com.zalvotor.restaurantapp.notify.Utils;

/**
 * Lists the user's restaurants; a tap logs the user into that restaurant.
 */
public class RestaurantListActivity extends Activity {

    /**
     * Log label; set in onCreate.
     */
    protected String screenName = "";

    ProgressBar progressBar;
    RestaurantAdapter restaurantAdapter;
    /**
     * Holds the most recent login task; each selection replaces it.
     */
    Runnable workerTask = null;

    /**
     * Null until the first onResume, which is how that resume knows to load.
     */
    private RestaurantListTask restaurantListTask = null;
    /**
     * One instance for the activity's whole life, so onPause unregisters exactly what onResume
     * registered.
     */
    private BroadcastReceiver restaurantAssignmentReceiver = new RestaurantAssignmentReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Restaurant list screen";
        setContentView(R.layout.activity_restaurant_list);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_restaurants);

        RestaurantDatabase db = RestaurantDatabase.getInstance(getApplicationContext());
        restaurantAdapter = new RestaurantAdapter(this, db);
        ListView restaurantListView = (ListView) findViewById(R.id.list_view_restaurants);
        restaurantListView.setAdapter(restaurantAdapter);
        restaurantListView.setOnItemClickListener(new RestaurantItemClickListener(this, db));

        // After an automatic logout, show the notice once and clear the flag (as LoginActivity)
        SharedPreferences prf = getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
        if (prf.getBoolean("auto_logout", false)) {
            // Clearing the flag before the dialog shows means a recreated screen does not show the
            // notice again; commit writes synchronously.
            prf.edit().putBoolean("auto_logout", false).commit();
            // The string resource is a format that receives the stored auto-logout email.
            String message = String.format(getString(R.string.auto_logout_message),
                    Utils.getAutoLogoutEmail(this));
            showDialog(getString(R.string.auto_logout_title), message,
                    getString(R.string.login_dialog_ok));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RestaurantListTask broadcasts this when it has stored the list
        registerReceiver(restaurantAssignmentReceiver,
                new IntentFilter("com.gloriafood.restaurantApp.RESTAURANT_ASSIGNMENT"));
        // A load may have finished while the receiver was unregistered
        restaurantAdapter.notifyDataSetChanged();

        // The first resume loads the list; later ones only after an assignment push set the flag
        if (restaurantListTask == null || Utils.getRestaurantCountChanged(this)) {
            restaurantListTask = new RestaurantListTask(this);
            restaurantListTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registration in onResume.
        unregisterReceiver(restaurantAssignmentReceiver);
    }

    /**
     * getActiveNetworkInfo() returns null when no network is active, which counts as offline.
     */
    final boolean isNetworkAvailable() {
        NetworkInfo n = Utils.getActiveNetworkInfo(this);
        return ((n != null) && (n.isConnected()));
    }

    /**
     * The login blocks while waiting for the server, so it runs on its own thread.
     */
    final void selectRestaurant(Restaurant restaurant) {
        // The login token, user id and email read here are the ones LoginRunnable stored on login.
        SharedPreferences preferences = getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        workerTask = new RestaurantLoginTask(this, Utils.getLoginToken(this), restaurant,
                Utils.getUserId(this), Utils.getUserEmail(this), preferences);
        new Thread(workerTask).start();
    }

    final void showNoInternetDialog() {
        // An empty button text keeps the dialog's default label.
        showDialog(getString(R.string.error_no_internet_title),
                getString(R.string.error_no_internet_message), "");
    }

    /**
     * The runOnUiThread wrappers below let the login threads update the screen.
     */
    final void showDialog(String title, String message, String buttonText) {
        // buttonText is passed on as is, so callers must give an empty string rather than null.
        runOnUiThread(new ShowMessageTask(this, title, message, buttonText));
    }

    final void hideProgressCircle() {
        runOnUiThread(new HideProgressTask(this));
    }

    /**
     * Lets the login thread show, on the UI thread, a conflict for this restaurant together with
     * the given name.
     */
    final void notifyRestaurant(Restaurant restaurant, String name) {
        runOnUiThread(new OperatorConflictTask(this, name, restaurant));
    }
}
