/*
 * Performs the first login for the chosen restaurant and acts on the result. It posts the
 * restaurant id, user id and email with the account auth token, blocks for up to 12 s for the
 * reply, and parses the JSON body on status 200. A body with a situation field leads either to an
 * admin-already-logged-in dialog or to the activity's notifyRestaurant with the logged-in user.
 * Otherwise the returned token, the restaurant id and the user id are saved, followed by log
 * entries, push registration and the switch to MainActivity; any other status or exception shows
 * the generic error dialog.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.LogStore;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.model.Restaurant;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class RestaurantLoginTask implements Runnable {

    final RestaurantListActivity activity;
    /**
     * Sent as the Authorization header value.
     */
    final String authToken;
    final Restaurant restaurant;
    final int userId;
    final String email;
    /**
     * Receives the restaurant token, restaurant id and user id on a plain login.
     */
    final SharedPreferences preferences;

    RestaurantLoginTask(RestaurantListActivity activity, String authToken,
                        Restaurant restaurant, int userId, String email,
                        SharedPreferences preferences) {
        this.activity = activity;
        this.authToken = authToken;
        this.restaurant = restaurant;
        this.userId = userId;
        this.email = email;
        this.preferences = preferences;
    }

    public void run() {
        // The longest wait for the REST reply, in milliseconds: 12000 = 12 s.
        int timeout = 12000;
        Boolean timedOut = false;
        String url = Utils.getBaseUrl(activity)
                + "restaurant_login";

        RestClient client = new RestClient();
        client.setUrl(url);
        client.addHeader("Authorization", authToken);

        client.addParam("restaurant_id", String.valueOf(restaurant.getRestaurantId()));
        client.addParam("user_id", String.valueOf(userId));
        client.addParam("email", email);

        Object[] params = new Object[]{client, HttpMethod.POST};

        RestTask restTask = new RestTask(activity.getApplicationContext(),
                true);
        // From HONEYCOMB on, execute runs AsyncTasks one at a time on a serial executor, so the
        // thread pool is chosen to keep this login from waiting behind other tasks; older versions
        // fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            restTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    params);
        } else {
            restTask.execute(params);
        }

        RestResult restResult = null;

        // get blocks the thread running this task for up to the timeout, so running it on the UI
        // thread would freeze the screen for that long.
        try {
            restResult = (RestResult) restTask
                    .get(timeout, TimeUnit.MILLISECONDS);
            Log.d("RestaurantListActivity:doRestaurantLogin", "*** "+restResult.statusCode);
        } catch (InterruptedException e) {
            Log.i(activity.screenName, Thread
                    .currentThread().getStackTrace()[1]
                    .getMethodName());
            timedOut = true;
            e.printStackTrace();
        } catch (ExecutionException e) {
            Log.i(activity.screenName, Thread
                    .currentThread().getStackTrace()[1]
                    .getMethodName());
            timedOut = true;
            e.printStackTrace();
        } catch (TimeoutException e) {
            Log.i(activity.screenName, Thread
                    .currentThread().getStackTrace()[1]
                    .getMethodName());
            // Unlike the other two cases, a timeout prints no stack trace; all three mark the call
            // as failed.
            timedOut = true;
        }

        if (!timedOut) {
            if (restResult.statusCode == 200) {
                JSONObject jObject = null;

                try {
                    jObject = new JSONObject(restResult.body);
                } catch (JSONException e) {
                    Log.i(activity.screenName, Thread
                            .currentThread().getStackTrace()[1]
                            .getMethodName());
                    e.printStackTrace();
                }

                // If the body is not valid JSON, both branches are skipped and only the progress
                // circle is hidden below.
                if (jObject != null) {
                    // A "situation" answer means someone else is already logged in to the restaurant
                    if (jObject.has("situation")) {
                        String situation = "";
                        try {
                            situation = jObject.getString("situation");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The two checks are separate substring tests. A situation with neither
                        // code shows nothing, and one containing both runs both branches.
                        if (situation.contains("409010")) {
                            activity.showDialog(
                                    activity.getString(R.string.admin_already_logged_in_title),
                                    activity.getString(R.string.admin_already_logged_in_message),
                                    activity.getString(R.string.login_dialog_ok));
                        }
                        if (situation.contains("409020")) {
                            // Falls back to an empty name if logged_in_user is absent.
                            String loggedInUserString = "";
                            try {
                                loggedInUserString = jObject
                                        .getString("logged_in_user");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Passes the restaurant and the logged-in user's name to the activity;
                            // this path stores no token.
                            activity.notifyRestaurant(restaurant, loggedInUserString);
                        }

                    } else {

                        SharedPreferences.Editor editor = preferences.edit();

                        String loginToken = "";
                        // If token or restaurant_id is missing, "" and -1 stay in place and those
                        // defaults are what gets saved.
                        int restaurantId = -1;

                        try {
                            loginToken = jObject.getString("token");
                            restaurantId = jObject.getInt("restaurant_id");
                        } catch (JSONException e) {
                            Log.i(activity.screenName, Thread
                                    .currentThread().getStackTrace()[1]
                                    .getMethodName());
                            e.printStackTrace();
                        }

                        editor.putString("RestaurantLoginToken", loginToken);
                        editor.putInt("restaurant_id", restaurantId);
                        editor.putInt("user_id", userId);
                        editor.commit();
                        editor.apply();
                        // Reads the user id back right after saving it; a mismatch is reported
                        // with a long toast.
                        if (preferences.getInt("user_id", -1) != userId) {
                            Toast.makeText(activity,
                                    "USER ID NOT SAVED CORRECT IN SHARED",
                                    Toast.LENGTH_LONG).show();
                        }

                        Log.i("RestaurantList_____________", "login token stored");

                        LogStore.addLog(activity, "------------------------");
                        LogStore.addLog(activity, "RESTAURANT LOG IN");

                        Utils.registerPushToken(activity);

                        Intent intent = new Intent(
                                activity.getApplicationContext(),
                                MainActivity.class);
                        activity.startActivity(intent);

                        // Ends the list activity so it does not stay on the back stack beneath
                        // MainActivity.
                        activity.finish();


                    }

                }
                // Runs on every 200 reply, including after finish and after either situation
                // branch.
                activity.hideProgressCircle();

            } else {
                activity.showDialog(
                        activity.getString(R.string.error_generic_title),
                        activity.getString(R.string.error_generic_message),
                        activity.getString(R.string.login_dialog_ok));
                activity.hideProgressCircle();
            }
        } else {
            activity.showDialog(
                    activity.getString(R.string.error_generic_title),
                    activity.getString(R.string.error_generic_message),
                    activity.getString(R.string.login_dialog_ok));
            activity.hideProgressCircle();
        }





    }
}
