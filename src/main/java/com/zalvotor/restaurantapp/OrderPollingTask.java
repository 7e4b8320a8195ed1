package com.zalvotor.restaurantapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.notify.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Background task for polling the list of new available orders.
public class OrderPollingTask extends AsyncTask<Object, String, Void>
{
    /// The current application context.
    private Context context;
    /**
     * When true, polled orders are still stored but no notification is considered.
     */
    private Boolean silent;

    /**
     * @class	OrderPollingTask
     * Constructor.
     * @param context   The current application context.
     */
    public OrderPollingTask(Context context, Boolean silent) {
        super();
        this.context = context;
        this.silent = silent;
    }

    /**
     * Finds the highest entry id and its type, then notifies only when that id is above the last
     * stored id and the activity is not in the foreground. This method does not update the last
     * stored id.
     */
    private	void parseOrders(String json) {
        int orderId = -1;
        String	orderType = "";
        JSONObject parsedObject = null;
        JSONArray parsedArray = null;
        int arrayCount = 0;
        if(json.contains("entries")) {
            try {
                parsedObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (parsedObject != null) {
                try {
                    parsedArray = parsedObject.getJSONArray("entries");
                    arrayCount = parsedObject.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (parsedArray != null) {
                    // The loop bound comes from the count field. An index beyond the array throws
                    // JSONException, which is caught, and that entry is skipped.
                    for (int i = 0; i < arrayCount; i++) {
                        JSONObject entry = null;
                        try {
                            entry = (JSONObject) parsedArray.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (entry != null) {

                            // Retrieve the order id and type; keep those of the newest order.
                            int id = -1;
                            String entryType;
                            try {
                                id = entry.getInt("id");
                                entryType = entry.getString("type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // When the id parsed but the type did not, the id still counts
                                // with an empty type, which matches neither kind, so no
                                // notification is shown.
                                entryType = "";
                            }
                            // The highest id wins; on a tie the first entry keeps its type.
                            if (id > orderId) {
                                orderId = id;
                                orderType = entryType;
                            }
                        }
                    }
                }
            }
        }
        if(Utils.getLastOrderId(context) < orderId) {
            // New order detected: wake the screen if it is off and show a notification.
            if(!MainActivity.isResumed) {
                PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!powerMgr.isScreenOn())
                    Utils.wakeScreen(context);
                // Only types containing "pickup" or "delivery" notify, and pickup is checked
                // first.
                if (orderType.contains("pickup")) {
                    showNotification("Pickup.", orderId);
                } else if (orderType.contains("delivery")) {
                    showNotification("Delivery.", orderId);
                }
            }

        }
    }

    /**
     * The notification id is the order id, so notifying again for the same order replaces the
     * earlier one.
     */
    private void showNotification(String order_message, int orderId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("Restaurant")
                        .setContentText("New order: " + order_message);
// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent result = new Intent(context, MainActivity.class);
        // Reuses the running Activity instead of starting a new one
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, result , 0);
        mBuilder.setContentIntent(resultPendingIntent);


        // Broadcast sent when the user dismisses the notification.
        Intent intent = new Intent("notification_cancelled");
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, so earlier notifications keep a
        // live delete intent.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setDeleteIntent(pendingIntent);

// Sets an ID for the notification
        int mNotificationId = orderId;
// Builds the notification and issues it.
        notificationManager.notify(mNotificationId, mBuilder.build());
    }
    /**
     * @method	doInBackground
     * @defgroup Function routine performed in the background thread.
     * @param data  Pointer to the data passed in to the background thread.
     * @return  Always returns null.
     */
    @Override
    protected Void doInBackground(Object... data)
    {
        // Runs on a worker thread. The body goes to onProgressUpdate on the main thread, where
        // parsing and storing happen.
        LogStore.addLog(context, "Retrieve orders from server (On New Thread)");
        SharedPreferences prefs = context.getSharedPreferences(
                "LoginSharedPreferences", context.MODE_PRIVATE);
        String	response = null;

        final	String token = Utils.getRestaurantLoginToken(context);

        if(!token.isEmpty()) {
            // Send a POST request to the server in order to retrieve the latest orders.
            final String orderUrl = Utils.getBaseUrl(context) + "order_latest";

            RestClient client = new RestClient();
            client.setUrl(orderUrl);

            // Add the token into an authorization header
            client.addHeader("Authorization", token);
            // Send failures are only logged; the status check below then decides.
            try {
                client.send(HttpMethod.POST);
            } catch (Exception e) {
                Log.i("PollOrdersTask", Thread.currentThread().getStackTrace()[1].getMethodName());
                e.printStackTrace();
            }
            // Only a 200 is processed; any other status ends this poll without further action.
            if (client.getStatusCode() == 200) {
                // If we receive a 200, process the orders contained in the response in order to display them.
                Log.i("Polling", "New Polling - Response OK");
                LogStore.addLog(context, "Orders retrieved successfully");
                response = client.getResponseBody();

                // Send the orders data for displaying in the UI thread.
                if (response.contains("entries")) {
                    this.publishProgress(response);
                }

                // During first-time use this records that a poll succeeded, even when the response
                // had no entries.
                Boolean first_time = prefs.getBoolean("FirstTimeUse", true);
                if (first_time == true)
                    prefs.edit().putBoolean("GotLatestOrders", true).commit();
            }
        }
        return null;
    }

    /**
     * @method	onProgressUpdate
     * @defgroup Function that is called from the background thread and calls the publish method in order to dispatch the
     * progress in order to be able to update the UI from the main thread.
     * @param values	Data passed into the publishProgress method.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the main thread. Orders are stored even when silent suppresses the notification
        // check.
        final String response = values[0];
        if (!silent)
            parseOrders(response);
        LocalDatabase database = LocalDatabase.getInstance(context);

        database.storeOrders(response);
    }
}
