/*
 * Collects static helpers for a restaurant order app: session values kept in several
 * SharedPreferences files, text and money formatting, alert sounds, device diagnostics and the
 * connectivity status notification. The main control path starts in doHeartbeat, which posts
 * device details to the server and reads the status code and body. It stores the restaurant's
 * time-to-open through saveClosingHours, then calls updateStatusNotification. That method combines
 * getTimeToOpen, the last-successful-connection timestamp and the current network state to pick
 * the ongoing notification and any rate-limited warning with sound. These methods share state
 * through the "ConnectivityFileName" preferences file, so a value written by one of them is what
 * the next one reads.
 */
package com.zalvotor.restaurantapp.notify;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.LocalDatabase;
import com.zalvotor.restaurantapp.LogStore;
import com.zalvotor.restaurantapp.OrderItem;
import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.activity.ConnectivityActivity;
import com.zalvotor.restaurantapp.activity.ConnectivityWifiDataActivity;
import com.zalvotor.restaurantapp.activity.LoginActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.activity.RestaurantListActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so no instance state exists apart from the shared media player field
 * below.
 */
public final class Utils {

    /**
     * Shared by playNewOrderSound and playOrderCancelledSound; each call releases the previous
     * player before creating a new one, so this field holds at most one live player.
     */
    private static MediaPlayer mPlayer;

    /**
     * Returns an empty string when no user token has been stored; updateStatusNotification reads
     * the same key directly and treats empty as logged out.
     */
    public static String getLoginToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        return settings.getString("LoginToken", "");
    }

    /**
     * commit writes synchronously, so the token is persisted before this method returns.
     */
    public static void setLoginToken(Context context, String loginToken) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putString("LoginToken", loginToken).commit();
    }

    /**
     * This restaurant token is sent as the Authorization header by registerPushToken and
     * doHeartbeat, and an empty value makes restartMainActivity return early and the status
     * notification show the logged-out state.
     */
    public static String getRestaurantLoginToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        return settings.getString("RestaurantLoginToken", "");
    }

    public static void setRestaurantLoginToken(Context context, String restaurantLoginToken) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putString("RestaurantLoginToken", restaurantLoginToken).commit();
    }

    public static String getUserEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        return settings.getString("user_email", "");
    }

    public static void setUserEmail(Context context, String userEmail) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putString("user_email", userEmail).commit();
    }

    public static String getAutoLogoutEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // The fallback applies both when the key is missing and when an empty string was stored.
        String userEmail = settings.getString("auto_logout_email", "");

        if (userEmail.isEmpty()) {
            userEmail = context.getString(R.string.someone);
        }

        return userEmail;
    }

    public static void setAutoLogoutEmail(Context context, String email) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putString("auto_logout_email", email).commit();
    }

    public static int getUserId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // -1 is returned when no user id has been stored; setWhiteLabel builds its key from this
        // same value.
        return settings.getInt("user_id", -1);
    }

    public static void setUserId(Context context, int userId) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putInt("user_id", userId).commit();
    }

    public static int getRestaurantId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // -1 is returned when no restaurant id has been stored.
        return settings.getInt("restaurant_id", -1);
    }

    public static void setRestaurantId(Context context, int restaurantId) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putInt("restaurant_id", restaurantId).commit();
    }

    public static Boolean hasMultipleRestaurants(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        return settings.getBoolean("has_multiple_restaurants", false);
    }

    public static void setHasMultipleRestaurants(Context context, Boolean hasMultipleRestaurants) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putBoolean("has_multiple_restaurants", hasMultipleRestaurants).commit();
    }

    public static void setWhiteLabel(Context context, Boolean isWhiteLabel) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // Stored per user
        int userId = settings.getInt("user_id", -1);
        // The key is prefixed with the stored user id, so user 42 writes "42_is_white_label"; with
        // no user id saved the key becomes "-1_is_white_label", so this must run after setUserId
        // to land under the right user.
        settings.edit().putBoolean(userId + "_is_white_label", isWhiteLabel).commit();
    }

    public static Boolean getRestaurantCountChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("RestaurantCountChanged", false);
    }

    public static void setRestaurantCountChanged(Context context, Boolean restaurantCountChanged) {
        Editor settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit();
        settings.putBoolean("RestaurantCountChanged", restaurantCountChanged).commit();
    }

    public static void registerPushToken(Context context) {
        // Needs both the restaurant token and the stored push token under "register_id"; when
        // either is empty no request is made.
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        //user token
        String loginToken = settings.getString("RestaurantLoginToken", "");
        //token from gcm
        String pushToken = settings.getString("register_id", "");
        // An empty restaurant token means no restaurant session, so there is nothing to register
        // against.
        if (!loginToken.isEmpty()) {
            //if we don't have the push token we cannot register

            if (pushToken.contentEquals("")) {
                return;
            }
            // getBaseUrl picks the test or live server and the endpoint name is appended with no
            // separator.
            String url = getBaseUrl(context) + "push_token";

            RestClient client = new RestClient();
            client.setUrl(url);
            client.addHeader("Authorization", loginToken);
            client.addParam("token", pushToken);
            client.addParam("platform", "GCM");
            RestTask registerTask = new RestTask(context, true);
            // Running on THREAD_POOL_EXECUTOR keeps this request from queuing behind other
            // AsyncTasks on the default serial executor.
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client, HttpMethod.POST);
            RestResult registerResult = null;
            try {
                // get blocks the calling thread for at most 12000 ms; a timeout is only logged and
                // the other failures are only printed, so this method returns normally in every
                // case.
                registerResult = (RestResult) registerTask.get(12000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                Log.i("Register Push token Timeout", "Timeout");
            }
        }
    }

    public static void initMainScreen(MainActivity activity) {
        // The activity is passed as the scroll listener, so MainActivity must implement the list's
        // scroll listener interface.
        activity.mainListView.setOnScrollListener(activity);
    }

    public static boolean isTablet(Context context) {
        // The value comes from a resource boolean, so it follows the resource qualifiers the
        // platform selects for the device.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static void playNewOrderSound(Context context) {

        if (mPlayer != null) {
            // Resetting and releasing the old player frees its native resources before a new
            // player is created, so repeated alerts do not pile up players.
            mPlayer.reset();
            mPlayer.release();
        }

        mPlayer = MediaPlayer.create(context, R.raw.new_order);
        mPlayer.start();

        // Each playback is recorded in LogStore so alert sounds can be traced in the app log.
        LogStore.addLog(context, "RingPlay: MediaPlayer new order sound.");
    }

    public static void playOrderCancelledSound(Context context) {

        // Same replacement sequence as playNewOrderSound, so a cancellation sound cuts off a
        // new-order sound that is still playing.
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
        }

        mPlayer = MediaPlayer.create(context, R.raw.order_cancelled);
        mPlayer.start();

        LogStore.addLog(context, "RingPlay: MediaPlayer order cancelled sound.");
    }

    /**
     * Makes a blocking HTTP request, so it must run off the main thread; Android throws
     * NetworkOnMainThreadException otherwise. It returns null when the request fails or the
     * response cannot be decoded into a bitmap.
     */
    public static Bitmap loadStaticMap(Context context, double latitude, double longitude, boolean faceCamera) {
        String height;
        String heightFaceCamera;
        float dp = context.getResources().getDisplayMetrics().density;

        // Screens with density 2.5 or above get a taller image: 240 px, or 120 px with faceCamera.
        // All other screens get 160 px or 80 px. The width is always 640 at scale 2.
        if (dp >= 2.5) {
            height = String.valueOf(240);
            heightFaceCamera = String.valueOf(120);
        } else {
            height = String.valueOf(160);
            heightFaceCamera = String.valueOf(80);
        }

        String mapsUrl;
        if (!faceCamera) {
            // The Static Maps URL centres on the coordinates at zoom 16 and appends the API key
            // read from string resources.
            mapsUrl = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&scale=2&zoom=16&size=640x" + height + "&sensor=false&key=" + context.getResources().getString(R.string.google_map_api);
        } else {
            mapsUrl = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&scale=2&zoom=16&size=640x" + heightFaceCamera + "&sensor=false&key=" + context.getResources().getString(R.string.google_map_api);
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(mapsUrl);

        Bitmap bm = null;
        try {
            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            // decodeStream returns null rather than throwing when the bytes are not an image, so
            // bm can still be null after a completed request.
            bm = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;

    }

    /**
     * Builds the BigDecimal from the float's string form so the multiplication by 100 works on the
     * printed digits. The result goes back through float and is checked for fraction length.
     * Example: 0.075 gives 7.5, the fraction "5" has one digit, and the result is "7.50". Example:
     * 0.12345 gives 12.345, which is returned unchanged as "12.345". String.format uses the
     * default locale, so the two-decimal branch may use a comma separator.
     */
    public static String formatPercent(float rate) {
        BigDecimal rateDecimal = new BigDecimal(rate + "");
        BigDecimal hundred = new BigDecimal("100");
        float percent = rateDecimal.multiply(hundred).floatValue();
        String sNumber = percent + "";
        String[] splittedNumber = sNumber.split("\\.");
        if (splittedNumber[1].length() < 2) {
            return String.format("%.2f", percent);
        } else {
            return sNumber;
        }
    }

    /**
     * Splits a millisecond count into days, hours, minutes and seconds. Minutes are zero-padded
     * only when an hour part is shown, and seconds are always padded to two digits. Example:
     * 3,725,000 ms is 1 h 2 min 5 s and gives "1:02:05". Example: 65,000 ms gives "1:05". Example:
     * 90,061,000 ms gives "1d 1:01:01".
     */
    public static String formatDuration(long lDuration) {
        int days = (int) (lDuration / (24 * 60 * 60 * 1000));
        int hours = (int) ((lDuration % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
        int minutes = (int) ((lDuration % (60 * 60 * 1000)) / (60 * 1000));
        int seconds = (int) ((lDuration % (60 * 1000)) / 1000);
        String sDuration = "";
        if (days > 0) {
            sDuration += days + "d ";
        }
        if (hours > 0) {
            sDuration += hours + ":";
        }
        if (minutes < 10) {
            if (hours == 0) {
                sDuration += minutes + ":";
            } else {
                sDuration += "0" + minutes + ":";
            }
        } else {
            sDuration += minutes + ":";
        }
        if (seconds < 10)
            sDuration += "0" + seconds;
        else
            sDuration += seconds;

        return sDuration;
    }

    public static String getBaseUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // With no stored flag the default is true, so the test base path is used until false has
        // been saved explicitly.
        Boolean isTestingVersion = settings.getBoolean("is_testing_version", true);
        String base_url = "";

        if (isTestingVersion) {
            base_url = context.getResources().getString(R.string.base_path_test);
        } else {
            base_url = context.getResources().getString(R.string.base_path);
        }

        return base_url;
    }

    public static String getElapsedTimeText(Context context, long timestampInMs) {
        long now = new Date().getTime();

        // A timestamp in the future, or zero or negative, yields null instead of text.
        if (timestampInMs > now || timestampInMs <= 0) {
            return null;
        }

        String text;

        // Anything under two minutes reads "1 minute". From 2 up to 50 minutes the whole minutes
        // are truncated, so 2 min 30 s gives "2 minutes". From 50 minutes up to 1.5 hours the text
        // is "1 hour". Then whole hours are shown up to 24 h, so 5 h 40 min gives "5 hours". Under
        // 48 h the text is "1 day", and beyond that whole days are truncated.
        if ((now - timestampInMs) < 1 * 60 * 1000) {
            // seconds
            text = "1 minute";
        } else if ((now - timestampInMs) < 2 * 60 * 1000) {
            // minutes
            text = "1 minute";
        } else if ((now - timestampInMs) < 50 * 60 * 1000) {
            // minutes
            long minutes = ((now - timestampInMs) / 60 / 1000);
            text = minutes + " minutes";
        } else if ((now - timestampInMs) < 1.5 * 60 * 60 * 1000) {
            // hours
            text = "1 hour";
        } else if ((now - timestampInMs) < 24 * 60 * 60 * 1000) {
            // hours
            long hours = ((now - timestampInMs) / 60 / 60 / 1000);
            text = hours + " hours";
        } else if ((now - timestampInMs) < 48 * 60 * 60 * 1000) {
            // day
            text = "1 day";
        } else {
            // days
            long days = ((now - timestampInMs) / 60 / 60 / 1000 / 24);
            text = days + " days";
        }

        return text;
    }

    /**
     * Matches paymentType exactly against four codes and returns an empty string for any other
     * code. For CARD the label depends on delivery versus pickup. For ONLINE any status other than
     * PENDING, ACCEPTED or REFUNDED, such as REJECTED or TIMED_OUT, gets the rejected label.
     */
    public static String getPaymentLabel(Context context, String paymentType, Boolean isDelivery, OrderStatus orderStatus) {
        String paymentLabel = "";
        if (paymentType.contentEquals("CASH")) {
            paymentLabel = context.getResources().getString(R.string.accept_reject_payment_cash);
        }
        if (paymentType.contentEquals("CARD")) {
            if (isDelivery) {
                paymentLabel = context.getResources().getString(R.string.accept_reject_payment_card_delivery);
            } else {
                paymentLabel = context.getResources().getString(R.string.accept_reject_payment_card_pickup);
            }
        }
        if (paymentType.contentEquals("CARD_PHONE")) {
            paymentLabel = context.getResources().getString(R.string.accept_reject_payment_card_phone);
        }
        if (paymentType.contentEquals("ONLINE")) {
            if (orderStatus == OrderStatus.PENDING) {
                paymentLabel = context.getResources().getString(R.string.accept_reject_payment_online_pending);
            } else if (orderStatus == OrderStatus.ACCEPTED) {
                paymentLabel = context.getResources().getString(R.string.accept_reject_payment_online_accepted);
            } else if (orderStatus == OrderStatus.REFUNDED) {
                paymentLabel = context.getResources().getString(R.string.accept_reject_payment_online_refunded);
            } else {
                paymentLabel = context.getResources().getString(R.string.accept_reject_payment_online_rejected);
            }
        }
        return paymentLabel;
    }

    public static String formatMoney(String currency, float fMoney) {
        // Uses contains, so any currency string that includes one of these codes is formatted
        // without decimals. Example: ("VND", 12500.4f) gives "12500" and ("EUR", 3.5f) gives
        // "3.50". Rounding and the decimal separator come from String.format with the default
        // locale.
        if (currency.contains("BYR") || currency.contains("IRR")
                || currency.contains("IDR") || currency.contains("LAK")
                || currency.contains("VND")) {
            return String.format("%.0f", fMoney);
        } else {
            return String.format("%.2f", fMoney);
        }
    }

    public static ArrayList<OrderItem> getOrderStatusFilters() {
        // Builds five status filters in a fixed order, each created with true as its second
        // argument.
        ArrayList<OrderItem> list = new ArrayList<OrderItem>();
        list.add(new OrderItem(Order.getStatusLabel(OrderStatus.PENDING), true));
        list.add(new OrderItem(Order.getStatusLabel(OrderStatus.ACCEPTED), true));
        list.add(new OrderItem(Order.getStatusLabel(OrderStatus.REJECTED), true));
        list.add(new OrderItem(Order.getStatusLabel(OrderStatus.TIMED_OUT), true));
        list.add(new OrderItem(Order.getStatusLabel(OrderStatus.REFUNDED), true));
        return list;
    }

    public static void restartMainActivity(Context context, Boolean loggedOut) {
        Log.i("Utils Start App", "Starting app");

        // MODE_MULTI_PROCESS makes the read reflect values that another process of the app may
        // have committed. Without a restaurant token nothing is started or broadcast.
        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_MULTI_PROCESS);
        if (settings.getString("RestaurantLoginToken", "").contentEquals("")) {
            return;
        }

        Log.i("Utils Start App", "MainActivity is down");

        Intent myIntent = new Intent();

        // Set Flag for Auto logout
        if (loggedOut) {
            // The auto_logout flag is committed before MainActivity is started, so the activity
            // finds the current value when it starts.
            context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("auto_logout", true).commit();
        } else {
            context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("auto_logout", false).commit();
        }

        // Start MainActivity
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a non-Activity
        // context such as a service or receiver.
        myIntent.setClass(context, MainActivity.class);
        context.startActivity(myIntent);

        // Send Logout Broadcast
        Intent logoutIntent = new Intent();
        // The logout broadcast is sent after the activity start, so both run on every call that
        // passes the token check, whether or not loggedOut is true.
        logoutIntent.setAction("com.gloriafood.restaurantApp.RESTAURANT_LOGOUT");
        context.sendBroadcast(logoutIntent);

    }

    /**
     * Chooses the ongoing notification (id 1) from three inputs: the saved time-to-open, the age
     * of the last successful connection, and the tokens. A positive time-to-open shows the
     * restaurant-closed or logged-out state. Otherwise the connected state is computed and stored,
     * and a CONNECTIVITY_CHANGE broadcast may be sent. Every call ends with a UI-update broadcast.
     * A warning notification (id 5) with a sound may follow, limited to once per 20 minutes.
     */
    public static void updateStatusNotification(Context context, Boolean forceConnected , Boolean fromHeartBeat) {

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);

        String loginToken = settings.getString("LoginToken", "");
        String restaurantLoginToken = settings.getString("RestaurantLoginToken", "");

        Intent notificationIntent;
        NotificationCompat.Builder mBuilder;

        long timeToOpenInMs = getTimeToOpen(context);
        // Positive means saved closing hours are still counting down, including the Long.MAX_VALUE
        // value stored when the server gave no reopening time.
        if (timeToOpenInMs > 0) {

            // Without a restaurant token the tap target is the login screen if no user token
            // exists either, otherwise the restaurant list.
            if (restaurantLoginToken.contentEquals("")) {
                if (loginToken.contentEquals("")) {
                    notificationIntent = new Intent(context, LoginActivity.class);
                } else {
                    notificationIntent = new Intent(context, RestaurantListActivity.class);
                }

                mBuilder = new NotificationCompat.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.connectivity_no_64)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText("Status: Logged out");

                LogStore.addLog(context, "Update Status Ongoing Notification = LoggedOut");

            } else {

                notificationIntent = new Intent(context, ConnectivityActivity.class);

                mBuilder = new NotificationCompat.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.connectivity_open_hours_64)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText("Status: Restaurant closed");

                LogStore.addLog(context, "Update Status Ongoing Notification = Closed");
            }

        } else {

            // Connectivity results go to the multi-process file so other processes read the same
            // is_connected value.
            SharedPreferences settingsToClose = context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);

            Date date = new Date();
            Boolean isConnected = false;

            // A forced connection stamps now as the last success and cancels warning id 5, so a
            // stale "No Internet connection." warning disappears.
            if (forceConnected) {
                Utils.setLastSuccessfulConnection(context);
                mNM.cancel(5);
            }

            Boolean isPingWorking = false;

            // getLastSuccessfulConnection returns the current time when nothing is stored, so a
            // device that has never connected counts as connected until the window below has
            // passed.
            Long lastSuccessfulConn = Utils.getLastSuccessfulConnection(context);
            if (fromHeartBeat) {
                // The heartbeat path allows 130 s and other callers allow 650 s. Example: a last
                // success 200 s ago is offline when called from a heartbeat but still connected
                // otherwise.
                if ((date.getTime() - lastSuccessfulConn ) < (130 * 1000)) {
                    isConnected = true;
                }
            } else {
                if ((date.getTime() - lastSuccessfulConn ) < (650 * 1000)) {
                    isConnected = true;
                }
            }

            // A missing restaurant token, or no active Wi-Fi or mobile network, overrides the
            // timestamp check and forces the not-connected result.
            if( restaurantLoginToken.contentEquals("") ||  ( !Utils.isWifiConnected(context) && !Utils.isMobileConnected(context) ) ){
                isConnected = false;
            }

            if (isConnected) {

                notificationIntent = new Intent(context, ConnectivityActivity.class);

                mBuilder = new NotificationCompat.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.connectivity_yes_64)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText("Status: Ready");

                LogStore.addLog(context, "Update Status Ongoing Notification = Online");

                // Only the connected branch broadcasts from_heartbeat true; the offline branch
                // sends false, and the logged-out branch sends no connectivity broadcast.
                Intent statusUpdateIntent = new Intent();
                statusUpdateIntent.setAction("com.gloriafood.restaurantApp.CONNECTIVITY_CHANGE");
                statusUpdateIntent.putExtra("from_heartbeat", true);
                context.sendBroadcast(statusUpdateIntent);

            } else {

                // Here the not-connected result came from a missing restaurant token, so the
                // logged-out notification is shown instead of Offline.
                if( restaurantLoginToken.contentEquals("") ){

                    if (loginToken.contentEquals("")) {
                        notificationIntent = new Intent(context, LoginActivity.class);
                    } else {
                        notificationIntent = new Intent(context, RestaurantListActivity.class);
                    }

                    mBuilder = new NotificationCompat.Builder(context)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.connectivity_no_64)
                            .setContentTitle(context.getString(R.string.notification_title))
                            .setContentText("Status: Logged out");

                    LogStore.addLog(context, "Update Status Ongoing Notification = LoggedOut");

                }else {

                    notificationIntent = new Intent(context, ConnectivityActivity.class);

                    mBuilder = new NotificationCompat.Builder(context)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.connectivity_no_64)
                            .setContentTitle(context.getString(R.string.notification_title))
                            .setContentText("Status: Offline");

                    LogStore.addLog(context, "Update Status Ongoing Notification = Offline");

                    Intent statusUpdateIntent = new Intent();
                    statusUpdateIntent.setAction("com.gloriafood.restaurantApp.CONNECTIVITY_CHANGE");
                    statusUpdateIntent.putExtra("from_heartbeat", false);
                    context.sendBroadcast(statusUpdateIntent);

                }
            }

            // is_connected is written only on this branch; during closing hours the previously
            // stored value stays.
            settingsToClose.edit().putBoolean("is_connected", isConnected).commit();
        }

        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity.
        // FLAG_CANCEL_CURRENT with request code 0 replaces the earlier pending intent, so a
        // changed target class takes effect.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        // Reusing id 1 replaces the existing ongoing notification rather than adding another.
        mNM.notify(1, mBuilder.build());

        Intent statusUpdateUIIntent = new Intent();
        // This UI broadcast goes out on every call, whichever branch was taken above.
        statusUpdateUIIntent.setAction("com.gloriafood.restaurantApp.CONNECTIVITY_STATUS_UPDATE_UI");
        context.sendBroadcast(statusUpdateUIIntent);

        // Add extra notification if something is wrong and play sound
        if ( !restaurantLoginToken.contentEquals("") && timeToOpenInMs <= 0 ) {

            Uri path2 = Uri.parse("android.resource://" + context.getPackageName() + "/raw/fail_sound");
            Boolean playFailSound = false;
            Date date = new Date();

            long lastConnNotification = Utils.getLastConnNotification(context);
            long lastSuccessfulConn = Utils.getLastSuccessfulConnection(context);

            // Last successfull conn was more then 11 minutes ago AND more then 20 minutes elapsed since last notification
            if ((date.getTime() - lastSuccessfulConn) > (660 * 1000)) {

                // When mobile data reads as disabled but the Wi-Fi radio is on, the warning opens
                // the Wi-Fi/data screen with the "data" extra. Every other case uses the
                // "wifi_and_data" extra.
                if ( timeToOpenInMs <= 0 && !isMobileDataEnabled(context) && isWifiEnabled(context)) {

                    if ((date.getTime() - lastConnNotification) > (20 * 60 * 1000)) {

                        // The timestamp is written before the notification is posted, so a
                        // repeated call inside the next 20 minutes skips this block.
                        Utils.setLastConnNotification(context);

                        NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(context.getString(R.string.notification_title))
                                .setContentText("No Internet connection.");

                        Intent notificationIntent2 = new Intent(context, ConnectivityWifiDataActivity.class);
                        notificationIntent2.putExtra("data", true);
                        notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, notificationIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder2.setContentIntent(contentIntent2);

                        // Id 5 is the same id that a forced connection cancels, so this warning is
                        // cleared as soon as a heartbeat succeeds.
                        mNM.notify(5, mBuilder2.build());

                        playFailSound = true;
                    }

                } else {

                    // Same rate limit and notification as above; only the intent extra passed to
                    // ConnectivityWifiDataActivity differs.
                    if ((date.getTime() - lastConnNotification) > (20 * 60 * 1000)) {

                        Utils.setLastConnNotification(context);

                        NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(context.getString(R.string.notification_title))
                                .setContentText("No Internet connection.");

                        Intent notificationIntent2 = new Intent(context, ConnectivityWifiDataActivity.class);
                        notificationIntent2.putExtra("wifi_and_data", true);
                        notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, notificationIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder2.setContentIntent(contentIntent2);

                        mNM.notify(5, mBuilder2.build());

                        playFailSound = true;
                    }
                }
            }

            if (playFailSound) {
                LogStore.addLog(context, "Send Extra Connectivity notification + Sound");

                AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The music stream volume is set to index 20 except during a call, so the alert is
                // audible without changing call audio.
                if (mgr.getMode() != AudioManager.MODE_IN_CALL) {
                    mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                }

                // SoundPool loads asynchronously, so playback is left to SoundLoadListener, which
                // receives the audio manager, the loaded sound id and the volume read after the
                // change.
                SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                int soundId = soundPool.load(context, R.raw.fail_sound, 1);

                float actualVolume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Play sound when loaded
                soundPool.setOnLoadCompleteListener(new SoundLoadListener(mgr, soundId, actualVolume));
            }
        }
    }

    /**
     * try-with-resources closes both streams even when a read or write throws. FileOutputStream
     * truncates an existing destination file, and the loop copies 1024-byte chunks until read
     * returns -1 at end of file.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Sends the heartbeat synchronously on the calling thread and branches on the HTTP status. 403
     * with a token logs the restaurant out. 204 means open with no hours data. 200 carries an open
     * flag and a time-to-open. Any other status marks the connection failed and runs a ping.
     */
    public static void doHeartbeat(Context context) {

        Log.i("Do Heartbeat", "");
        LogStore.addLog(context, "Do Heartbeat");

        SharedPreferences settings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        String restaurantLoginToken = settings.getString("RestaurantLoginToken", "");
        HttpMethod httpMethod = HttpMethod.POST;

        String url = Utils.getBaseUrl(context) + "heartbeat";

        RestClient client = new RestClient();
        client.setUrl(url);
        // The device field carries the comma-separated diagnostics assembled by buildDeviceInfo.
        client.addParam("timestamp", "set");
        client.addHeader("Authorization", restaurantLoginToken);

        client.addParam("device", Utils.buildDeviceInfo(context));
        try {
            client.send(httpMethod);
        } catch (Exception e) {
            Log.i("ServiceHeartbeatPollTask", " Execute exception - Heartbeat");
            e.printStackTrace();
        }

        // A 403 counts as a logout only when a token was actually sent, and restartMainActivity
        // then sets the auto_logout flag and broadcasts the logout.
        if (client.getStatusCode() == 403 && !restaurantLoginToken.isEmpty()) {
            Log.i("StartMainApp from Service", "FROM SERVICE");
            LogStore.addLog(context, "Restaurant was logged out");

            restartMainActivity(context, true);

        } else if (client.getStatusCode() == 204) {

            LogStore.addLog(context, "Heartbeat Successfull");
            // Saving -1 clears closing hours so getTimeToOpen returns -1. forceConnected then
            // stamps a fresh successful connection.
            saveClosingHours(context, -1);
            // Force a connection
            updateStatusNotification(context, true, true);

        } else if (client.getStatusCode() == 200) {
            LogStore.addLog(context, "Heartbeat Successfull");

            // A 200 without a body saves nothing and leaves the status notification untouched.
            if (client.getResponseBody() != null) {

                boolean isOpen = false;

                // "invalid" stays in place when the restaurant is open or the JSON cannot be
                // parsed; when closed, it is replaced by the server's "tto" string.
                String timeToOpen = "invalid";
                try {
                    JSONObject body = new JSONObject(client.getResponseBody());

                    isOpen = body.getBoolean("open");
                    if (!isOpen) {
                        LogStore.addLog(context, "Heartbeat - Restaurat is closed");

                        timeToOpen = body.getString("tto");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    timeToOpen = "invalid";
                }

                if (!isOpen) {
                    if (!timeToOpen.contains("invalid")) {
                        // "no_tto" is stored as Long.MAX_VALUE, which getTimeToOpen never counts
                        // down, so the closed state holds until a later heartbeat reports open.
                        // Any other value goes through Long.decode, so "3600000" is stored as
                        // 3,600,000 ms, one hour.
                        long tto = Long.MAX_VALUE;
                        if (!timeToOpen.contains("no_tto")) {
                            tto = Long.decode(timeToOpen);
                        }
                        saveClosingHours(context, tto);
                    }
                    // Do not force a connection
                    updateStatusNotification(context, false, true);
                } else {
                    saveClosingHours(context, -1);
                    updateStatusNotification(context, false, true);
                }
            }

        } else {
            LogStore.addLog(context, "Heartbeat NOT Successfull");
            updateStatusNotification(context, false, true);

            // Ping only if the heartbeat is not successful

            LogStore.addLog(context, "PING GOOGLE - START");
            // The ping result only goes to the log; it does not change the notification state.
            Boolean pingWorks = pingGoogle(context);
            LogStore.addLog(context, "PING RESPONSE : " + pingWorks);
        }
    }

    public static Boolean pingGoogle(Context context) {

        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs the system ping binary for one packet. waitFor blocks until it exits, and exit
            // code 0 means a reply came back.
            Process myProcess = runtime.exec("ping -c 1 www.google.com");
            int exitValue = myProcess.waitFor();
            System.out.println(" mExitValue " + exitValue);

            return exitValue == 0 ? true : false;

        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        }

        // Any IO or interrupt failure reports false, the same as an unreachable host.
        return false;
    }

    public static void setLastConnNotification(Context context) {
        Date date = new Date();
        // Stores the current epoch milliseconds; updateStatusNotification compares against it for
        // its 20-minute warning limit.
        context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS)
                .edit().putLong("last_conn_notification", date.getTime()).commit();
    }

    public static long getLastConnNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);

        // 0 when never set, so the first warning is never held back.
        return settings.getLong("last_conn_notification", 0);
    }

    public static void setLastSuccessfulConnection(Context context) {
        Date date = new Date();
        // Stamped by updateStatusNotification when forceConnected is true, which happens after a
        // 204 heartbeat.
        context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS)
                .edit().putLong("last_successfull_connection", date.getTime()).commit();
    }

    public static long getLastSuccessfulConnection(Context context) {
        SharedPreferences settings = context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);

        Date now = new Date();
        // Defaults to now rather than 0, so a missing stamp looks like a fresh success and does
        // not trigger the offline or cell-id logic straight away.
        return settings.getLong("last_successfull_connection", now.getTime());
    }

    public static long getLastOrderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("app_data", Context.MODE_MULTI_PROCESS);
        // -1 when no order id has been recorded.
        return settings.getLong("last_order_id", -1);
    }

    public static void setLastOrderId(Context context, long order_id) {
        Editor settings = context.getSharedPreferences("app_data", Context.MODE_MULTI_PROCESS).edit();
        settings.putLong("last_order_id", order_id).commit();
    }

    /**
     * Walks orders from the highest index down, skipping null entries. It stops the whole scan at
     * the first order whose expiry has passed, so lower-indexed orders are not examined. Unread
     * pending orders give LOW. One within its last 5 minutes gives NORMAL, and one within its last
     * minute gives URGENT. Example: expireIn 600 s and created at t gives LOW at t+2 min, NORMAL
     * at t+6 min and URGENT at t+9.5 min.
     */
    public static PendingOrdersLevel getPendingOrdersState(Context context) {
        PendingOrdersLevel result = PendingOrdersLevel.ORDERS_NOT_PENDING;

        Boolean atLeastOnePending = false;
        Boolean atLeastOnePendingIsSoon = false;
        Boolean atLeastOnePendingIsUrgent = false;
        LocalDatabase localDatabase;

        localDatabase = LocalDatabase.getInstance(context);
        long now = new Date().getTime();

        for (int k = 0; k < localDatabase.getOrderCount(); k++) {

            // k counts from the end, so k = 0 reads the order at index getOrderCount() - 1.
            Order order = localDatabase.getOrder(localDatabase.getOrderId(localDatabase.getOrderCount() - k - 1));

            if (order == null) {
                Log.i("Utils getAreOrdersPendingUnread", "ORDER IS NULL");
                continue;
            }

            // expireIn is in seconds; multiplying by 1000L keeps the arithmetic in long.
            if (order.getCreatedAt().getTime() + (order.getExpireIn() * 1000L) < now) {
                break;
            }

            if (!order.getIsRead() && order.getStatus() == OrderStatus.PENDING) {
                atLeastOnePending = true;

                if (order.getCreatedAt().getTime() + (order.getExpireIn() * 1000L - 5 * 60 * 1000) < now &&
                        order.getCreatedAt().getTime() + (order.getExpireIn() * 1000L) > now) {
                    atLeastOnePendingIsSoon = true;

                    if (order.getCreatedAt().getTime() + (order.getExpireIn() * 1000L - 1 * 60 * 1000) < now &&
                            order.getCreatedAt().getTime() + (order.getExpireIn() * 1000L) > now) {
                        atLeastOnePendingIsUrgent = true;
                    }
                }
            }
        }

        if (atLeastOnePending) {
            result = PendingOrdersLevel.ORDERS_PENDING_LOW;

            if (atLeastOnePendingIsSoon) {
                result = PendingOrdersLevel.ORDERS_PENDING_NORMAL;

                if (atLeastOnePendingIsUrgent) {
                    result = PendingOrdersLevel.ORDERS_PENDING_URGENT;
                }
            }
        }

        return result;
    }

    public static String getSmsNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyAccountPrefs", Context.MODE_PRIVATE);
        // Empty string when no SMS number has been stored.
        return settings.getString("sms_number", "");
    }

    public static TimeZone getRestaurantTimeZone(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyAccountPrefs", Context.MODE_PRIVATE);
        // Falls back to the device's current zone ID; TimeZone.getTimeZone returns GMT for an ID
        // it does not recognise.
        return TimeZone.getTimeZone(settings.getString("timezone", Calendar.getInstance().getTimeZone().getID()));
    }

    public static void setAppAlive(Context context, Boolean appAlive) {
        // Written to the multi-process file so other processes of the app can read the flag.
        context.getSharedPreferences("app_data", Context.MODE_MULTI_PROCESS).edit().putBoolean("is_app_alive", appAlive).commit();
    }

    /**
     * -1 clears closing hours and Long.MAX_VALUE means closed with no known reopening time. The
     * save time is stored alongside so getTimeToOpen can count down from it. The two commits are
     * separate, so they are not one atomic update.
     */
    public static void saveClosingHours(Context context, long saveTime) {
        Log.i("SAVE CLOSING HOURS", "" + saveTime);
        Date date = new Date();
        SharedPreferences settingsToClose = context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
        settingsToClose.edit().putLong("time_to_open", saveTime).commit();
        settingsToClose.edit().putLong("time_to_open_saved_at", date.getTime()).commit();
    }

    /**
     * Returns the stored value minus the time elapsed since it was saved. Example: 3,600,000 saved
     * and read 600,000 ms later returns 3,000,000. Once the elapsed time exceeds the saved value
     * the result is zero or negative, which updateStatusNotification treats as open.
     * Long.MAX_VALUE comes back unchanged, and a stored value of zero or less returns -1.
     */
    public static long getTimeToOpen(Context context) {
        long consoleTimeToOpen;

        SharedPreferences settingsToClose = context.getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
        consoleTimeToOpen = settingsToClose.getLong("time_to_open", -1);
        if (consoleTimeToOpen > 0) {
            Date date = new Date();
            long timeToOpenSavedAt = settingsToClose.getLong("time_to_open_saved_at", -1);

            long spentTime = (date.getTime() - timeToOpenSavedAt);
            // Subtract the time elapsed since it was saved
            if (consoleTimeToOpen != Long.MAX_VALUE) {
                consoleTimeToOpen -= spentTime;
            }

        } else {
            consoleTimeToOpen = -1;
        }

        return consoleTimeToOpen;
    }



    /**
     * Under 3 hours the text comes from formatDuration, so 5,400,000 ms reads "1:30:00". Under 4
     * days it is the abbreviated weekday of the target moment. Beyond that it is the abbreviated
     * month and day of month.
     */
    public static String formatTimeUntil(long durationInMs) {

        String text = null;
        if (durationInMs < 3 * 60 * 60 * 1000) {
            // Display as duration

            text = formatDuration(durationInMs);

        } else if (durationInMs < 4 * 24 * 60 * 60 * 1000) {
            // Display as day
            Date date = new Date(new Date().getTime() + durationInMs);
            // SimpleDateFormat uses the device default locale and time zone, not getRestaurantTimeZone.
            SimpleDateFormat sdf1 = new SimpleDateFormat("EEE");
            text = sdf1.format(date);

        } else {
            // Display as date
            Date date = new Date(new Date().getTime() + durationInMs);
            SimpleDateFormat sdf1 = new SimpleDateFormat("MMM d");
            text = sdf1.format(date);

        }

        return text;
    }

    /**
     * Only the active network counts. isWifiEnabled reports the radio state whether or not it is
     * connected.
     */
    public static boolean isWifiConnected(Context context) {
        // getActiveNetworkInfo can return null when no default network exists, so the null check
        // yields false in that case.
        NetworkInfo netInfo = Utils.getActiveNetworkInfo(context);
        return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports only whether the Wi-Fi radio is switched on, not whether it has a connection.
        return wifi.isWifiEnabled();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo netInfo = Utils.getActiveNetworkInfo(context);
        // Mirrors isWifiConnected: true only when the active, connected network is mobile.
        return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the platform's current default network, or null if none; both connection checks
        // above build on this.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Looks up getMobileDataEnabled on the runtime class of the connectivity service and
            // makes it accessible. getDeclaredMethod sees only methods declared on that exact
            // class, not inherited ones. Any failure leaves false, so false means either disabled
            // or unknown.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
        }
        return mobileDataEnabled;
    }

    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            // A missing package leaves info null and the method returns an empty string.
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (info != null) {
            // Concatenating onto "" turns a null versionName into the text "null".
            version += info.versionName;
        }

        return version;
    }

    public static String getCellId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The cast assumes GSM cell location. checkCellIdChange catches any exception from here
        // and records "no_access" instead.
        GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();

        String cellId = location.getCid() + "";
        int dataState = tm.getDataState();
        // Whenever mobile data is not connected, "data_disabled" replaces the cell id even if one
        // was read.
        if (dataState != TelephonyManager.DATA_CONNECTED) {
            cellId = "data_disabled";
        }

        return cellId;
    }

    public static void checkCellIdChange(Context context) {
        // The saved cell id in this file is also read by buildDeviceInfo for the heartbeat's
        // device field.
        SharedPreferences settings = context.getSharedPreferences("PollHeartbeatsPrefs", Context.MODE_MULTI_PROCESS);
        String currentCellId = "";
        try {
            currentCellId = Utils.getCellId(context);
        } catch (Exception e) {
            e.printStackTrace();
            currentCellId = "no_access";
        }
        LogStore.addLog(context, "New CellID: " + currentCellId);
        String savedCellId = settings.getString("cell_id", "");

        Long lastSuccessfulConnection = Utils.getLastSuccessfulConnection(context);

        // Triggers when the cell id differs from the saved one, or when it could not be read and
        // no heartbeat has succeeded for over 6 minutes. Example: saved "12345" and current
        // "12346" wakes the screen.
        if (!currentCellId.contentEquals(savedCellId) ||
                (currentCellId.contains("no_access") && new Date().getTime() - lastSuccessfulConnection > 6 * 60 * 1000)) {
            LogStore.addLog(context, "CellID is different OR (CellID is NOT_ACCESSIBLE & LastSuccessHB > 6 min)");
            LogStore.addLog(context, "Light up SCREEN");

            // Cell ID not accessible and no successful heartbeat for more than 6 minutes
            String cellIdToSave = currentCellId;
            if (currentCellId.contains("no_access") && new Date().getTime() - lastSuccessfulConnection > 6 * 60 * 1000) {
                // In the no-access case a distinct marker is saved instead of "no_access", which
                // lets buildDeviceInfo report it in the device field.
                cellIdToSave = "no_access_but_screen_lid";
            }

            settings.edit().putString("cell_id", cellIdToSave).commit();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            if (!isScreenOn) {
                // The screen lock times out after 10 ms and the CPU lock after 10,000 ms, so both
                // are released by their timeouts with no explicit release.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CellIDWakupLock");
                wl.acquire(10);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CellIdCPULock");
                wl_cpu.acquire(10 * 1000);
            }
        }
    }

    /**
     * Produces comma-separated fields: app version (omitted entirely when package info is
     * missing), OS release, "manufacturer product model", battery percent, data state, two cell-id
     * fields, network type, the mobile-data flag and the Wi-Fi sleep policy. The lint suppression
     * covers Settings.Global, which is only reached behind the SDK check below.
     */
    @SuppressLint("NewApi")
    public static String buildDeviceInfo(Context context) {
        String deviceInfo = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Version
        if (info != null) {
            deviceInfo += info.versionName + ",";
        }

        // OS Version
        deviceInfo += Build.VERSION.RELEASE + ",";

        // Manufacturer, Device, Model
        deviceInfo += Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL;

        // Battery
        SharedPreferences settings = context.getSharedPreferences("PollHeartbeatsPrefs", Context.MODE_MULTI_PROCESS);
        // The stored float is truncated, so 87.6 becomes 87, and -1 is sent when nothing is
        // stored.
        int batteryPct = (int) settings.getFloat("battery_percent", -1);
        deviceInfo += "," + batteryPct;

        // InternetConnection
        String dataStateName = "n/a";
        try {
            // Telephony failures leave "n/a" so the field count stays the same.
            dataStateName = Utils.getDataStateName(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        deviceInfo += "," + dataStateName;

        // Cell ID
        String savedCellId = settings.getString("cell_id", "n/a");
        // Only an all-digit id longer than two characters counts as valid, giving "<id>,ok".
        // Anything else, such as "no_access" or "data_disabled", gives "n/a,<saved value>".
        if (savedCellId.matches("[0-9]+") && savedCellId.length() > 2) {
            deviceInfo += "," + savedCellId;
            deviceInfo += ",ok";
        } else {
            deviceInfo += "," + "n/a";
            deviceInfo += "," + savedCellId;
        }

        // Network Type
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        String networkName = "";
        // Unmapped network type constants fall to the default label so the field is never empty.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkName = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkName = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkName = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkName = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkName = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkName = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkName = "UNKNOWN";
                break;

            default:
                networkName = "none_of_the_above";
                break;
        }
        deviceInfo += "," + networkName;

        // Mobile Data
        boolean mobileDataEnabled = Utils.isMobileDataEnabled(context);
        // isMobileDataEnabled reports false when the hidden method cannot be called, so false here
        // may also mean unknown.
        deviceInfo += "," + mobileDataEnabled;

        ContentResolver resolver = context.getContentResolver();
        int sleep = -10;
        // The Wi-Fi sleep policy lives in Settings.System before API 17 and in Settings.Global
        // from API 17 on. -10 stays when the setting cannot be read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {
                sleep = android.provider.Settings.System.getInt(resolver, Settings.System.WIFI_SLEEP_POLICY);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {

            try {
                sleep = android.provider.Settings.Global.getInt(resolver, Settings.Global.WIFI_SLEEP_POLICY);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        deviceInfo += "," + sleep;

        return deviceInfo;
    }

    public static String getDataStateName(Context context) {
        String connectionStatus = "n/a";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int dataState = tm.getDataState();

        // Data states not listed here leave "n/a".
        if (dataState == TelephonyManager.DATA_CONNECTED) {
            connectionStatus = "connected";
        } else if (dataState == TelephonyManager.DATA_DISCONNECTED) {
            connectionStatus = "disconnected";
        } else if (dataState == TelephonyManager.DATA_CONNECTING) {
            connectionStatus = "connecting";
        } else if (dataState == TelephonyManager.DATA_SUSPENDED) {
            connectionStatus = "suspended";
        }

        return connectionStatus;
    }

    public static void wakeScreen(final Context context){

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Nothing happens while the screen is already on.
        boolean isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {

            // Brings MainActivity forward without setting the logout flag; restartMainActivity
            // itself returns early when no restaurant token exists.
            restartMainActivity(context , false);

            Log.i("FlashScreen" , "Open Screen");
            // ON_AFTER_RELEASE keeps the screen on a little longer after the 10 s timeout, and the
            // separate CPU lock keeps the processor awake for the same 10 s.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FlashScreenWakupLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashScreenCPUWakeLock");
            wl_cpu.acquire(10000);

        }
    }
}
