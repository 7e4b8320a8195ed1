/*
 * Handles GCM push messages for a logged-in restaurant by matching keywords in the "default"
 * string. New orders trigger an order poll, wake the screen and post a notification. Heartbeats
 * record the open or closed state, may restart the keep-alive alarm, and are answered with a
 * blocking POST. Refunds update the local database and send a broadcast, while other keywords set
 * a flag or show a notification. Each keyword is tested separately, so one message can set off
 * several actions, and every push is ignored while no login token is stored.
 */
package com.zalvotor.restaurantapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServiceOrder extends GcmListenerService {

    /**
     * Set while one message's heartbeat or email-changed handling runs, and static, so it is
     * shared across the process; while it is true, another message skips that handling.
     */
    public static Boolean heartbeatInProgress = false;

    /**
     * The application context, assigned at the start of each onMessageReceived; the notification
     * and request helpers read it, so they are only called after that assignment.
     */
    private Context context = null;
    private SharedPreferences prefs = null;
    private String loginToken = "";

    /**
     * Posts the notification under the order number as its id, so each order gets its own entry
     * and a second push for the same number replaces it. Tapping it opens MainActivity, reusing an
     * instance already on top, and dismissing it broadcasts "notification_cancelled".
     */
    private void showOrderNotification(String orderType, int orderID){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        /**
         *  Use NotificationCompat.Builder to set up our notification.
         */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        //set icon, title and text for the notification
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle("Restaurant");
        builder.setContentText("New order: " + orderType);

        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //return PendingIntent for that intent
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

        builder.setContentIntent(pendingIntent);

        Intent NotificationCancelledIntent = new Intent("notification_cancelled");
        // FLAG_UPDATE_CURRENT reuses any existing delete PendingIntent with this action and request
        // code, so earlier notifications keep a live one.
        PendingIntent onDeleteIntent = PendingIntent.getBroadcast(context, 0, NotificationCancelledIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(onDeleteIntent);

        Notification notification = builder.build();
        notificationManager.notify(orderID, notification);
    }

    /**
     * Same layout as the order notification but with the refund text and the default sound; it
     * uses the same id, so it replaces a still-visible new-order notification for that order.
     */
    private  void showRefundNotification(int orderID){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        /**
         *  Use NotificationCompat.Builder to set up our notification.
         */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        //set icon, title and text for the notification
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle("Restaurant");
        builder.setContentText("Order Refunded: ID#" + orderID);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //return PendingIntent for that intent
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

        builder.setContentIntent(pendingIntent);

        Intent NotificationCancelledIntent = new Intent("notification_cancelled");
        PendingIntent onDeleteIntent = PendingIntent.getBroadcast(context, 0, NotificationCancelledIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(onDeleteIntent);

        Notification notification = builder.build();
        notificationManager.notify(orderID, notification);
    }

    /**
     * Start notification with text from a string resource and the default sound, keyed by the
     * number parsed from the push.
     */
    private  void showOloStartNotification(int orderID){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        /**
         *  Use NotificationCompat.Builder to set up our notification.
         */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        //set icon, title and text for the notification
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle("Restaurant");
        builder.setContentText(context.getString(R.string.push_olo_start));
        builder.setDefaults(Notification.DEFAULT_SOUND);

        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //return PendingIntent for that intent
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

        builder.setContentIntent(pendingIntent);

        Intent NotificationCancelledIntent = new Intent("notification_cancelled");
        PendingIntent onDeleteIntent = PendingIntent.getBroadcast(context, 0, NotificationCancelledIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(onDeleteIntent);

        Notification notification = builder.build();
        notificationManager.notify(orderID, notification);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        context = this.getApplicationContext();
        // An empty stored login token means logged out, and every push is then dropped.
        if (this.getApplicationContext().getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE)
                .getString("RestaurantLoginToken", "").contentEquals(""))
            return;

        // Only the "default" extra is read; a bundle without it does nothing.
        if (data.containsKey("default")) {
            String message = data.getString("default");

            Log.i("ServiceOrder", message);

            // A substring match, so any message containing "order" takes this path, even one that
            // also matches later keywords.
            if (message!= null && message.contains("order")) {
                Log.i("_onMessageReceived_", "order push");

                //read the order number
                String buffer = "";
                // Walks backwards and collects the characters after the last comma: a message
                // ending in ",1234" yields "1234". With no comma, the whole message is collected.
                for (int i = message.length() - 1; i >= 0; i--) {
                    if (message.charAt(i) == ',')
                        break;
                    buffer = message.charAt(i) + buffer;
                }
                // Stays at -2 when the tail is not an integer, for example an empty tail after a
                // trailing comma.
                int orderNumber = -2;
                try {
                    orderNumber = Integer.valueOf(buffer);
                } catch (Exception e) {
                }

                // Acts only on a number above the last stored order id, so a repeated or older
                // push does nothing here; the poll task runs on the thread pool and is not
                // awaited.
                if (Utils.getLastOrderId(context) < orderNumber){
                    new OrderPollingTask(context, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isScreenOn() == false) {
                        Utils.wakeScreen(context);
                    }

                    // The notification is shown only while MainActivity is not resumed, and only
                    // for messages that mention pickup or delivery.
                    if (!MainActivity.isResumed){
                        if (message.contains("pickup"))
                            showOrderNotification("Pickup.",orderNumber);
                        else if (message.contains("delivery"))
                            showOrderNotification("Delivery.",orderNumber);
                    }
                }
            }

            if (message != null && message.contains("glf_debug")) {
                // A Toast has to be shown from the main looper, so it is posted there; the debug
                // heartbeat then runs on this thread and can block for up to 10 seconds.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Debug received!", Toast.LENGTH_LONG).show();
                    }
                });
                sendDebugHeartbeat();
            }


            // Only heartbeat and email_changed messages are handled inside this guard.
            if (!heartbeatInProgress) {
                heartbeatInProgress = true;
                if (message != null && message.contains("heartbeat")) {
                    Log.i("_onMessageReceived_", "heartbeat push");
                    LogStore.addLog(context, "Push Heartbeat");

                    Boolean mbClosed = false;
                    Long mlClosingHours = Long.MAX_VALUE;
                    // The part count decides the case. Four parts carry an auto-logout email at
                    // index 3, and three parts mean closed with the time-to-open at index 2. Any
                    // other count means open.
                    String[] messageSplit = message.split(",");
                    if (messageSplit.length == 4) {
                        String autoLogoutEmail = messageSplit[3];
                        if (autoLogoutEmail != null && !autoLogoutEmail.contentEquals(""))
                            Utils.setAutoLogoutEmail(context, autoLogoutEmail);
                    } else if (messageSplit.length == 3) {
                        mbClosed = true;
                        String timeToOpen = messageSplit[2];
                        // "no_tto" maps to Long.MAX_VALUE. Long.decode accepts decimal, hex with a
                        // 0x or # prefix, or octal with a leading zero ("0123" decodes to 83), and
                        // throws NumberFormatException for other text.
                        if (timeToOpen.contains("no_tto"))
                            mlClosingHours = Long.MAX_VALUE;
                        else
                            mlClosingHours = Long.decode(timeToOpen);
                        Utils.saveClosingHours(context, mlClosingHours);
                    } else {
                        // -1 records that the restaurant is open.
                        Utils.saveClosingHours(context, -1);

                        // When the keep-alive service is not running, the repeating alarm is
                        // restarted from now, every 60 s. Cancelling first with the same intent
                        // and request code 1 replaces any alarm KeepAlivePollTask set.
                        if (!ServiceKeepAlivePolling.running) {
                            Calendar startPollServiceCalendar = Calendar.getInstance();

                            Intent startPollServiceIntent = new Intent(context, ReceiverStartPollService.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, startPollServiceIntent, 0);

                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pendingIntent);
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startPollServiceCalendar.getTimeInMillis(), 60000L, pendingIntent);
                        }
                    }

                    Log.i("ServiceOrder", this.toString());
                    // Index 1 is used as the GCM id whatever the part count.
                    String mGCMId = messageSplit[1];
                    // The token is read again just before replying, so a logout since the start of
                    // this message means no reply is sent.
                    prefs = context.getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
                    loginToken = prefs.getString("RestaurantLoginToken", "");
                    if (!loginToken.isEmpty())
                        respondToHeartbeat(loginToken, mGCMId, mbClosed);
                } else if (message != null && message.contains("email_changed")) {
                    Log.i("_onMessageReceived_", "email changed push");
                    LogStore.addLog(context, "Push - Email changed");
                    prefs = context.getSharedPreferences("LoginSharedPreferences", MODE_MULTI_PROCESS);
                    int current_userId = Utils.getUserId(context);

                    String[] messageSplit = message.split(",");
                    // Layout used here: index 1 is the user id and index 2 is the new email; the
                    // broadcast goes out only when that id equals the stored user id, compared as
                    // text.
                    String mUserId = messageSplit[1];
                    String mEmail = messageSplit[2];

                    if (mUserId.contentEquals("" + current_userId)) {
                        Intent intent = new Intent();
                        intent.putExtra("new_email", mEmail);
                        intent.setAction("com.gloriafood.restaurantApp.NEW_EMAIL");
                        context.sendBroadcast(intent);
                    }
                }
            }
            heartbeatInProgress = false;

            // A message containing "refunded" always contains "refund", so in effect this matches
            // on "refunded".
            if (message !=null && message.contains("refund") && message.contains("refunded")){
                Log.i("_onMessageReceived_", "refund push");

                //read the order number
                context = this.getApplicationContext();
                String buffer = "";
                for (int i = message.length() - 1; i >= 0; i--) {
                    if (message.charAt(i) == ',')
                        break;
                    buffer = message.charAt(i) + buffer;
                }

                int orderNumber = -2;
                try {
                    orderNumber = Integer.valueOf(buffer);
                } catch (Exception e) {
                }

                LocalDatabase database = LocalDatabase.getInstance(context);
                Order order = database.getOrder(orderNumber);
                // An unknown order number, including -2 from a tail that could not be parsed, only
                // logs a method name taken from the stack trace.
                if (order == null){
                    Log.i("ReceiverRefund", Thread.currentThread().getStackTrace()[2].getMethodName());
                }
                else {
                    // An order that is already refunded is left alone, so a repeated refund push
                    // neither broadcasts nor notifies again.
                    if (order.getStatus() != OrderStatus.REFUNDED) {
                        order.setStatus(OrderStatus.REFUNDED);
                        database.updateOrder(order);

                        Intent ORDER_REFUND = new Intent();
                        ORDER_REFUND.setAction("com.gloriafood.restaurantApp.ORDER_REFUND");
                        context.sendBroadcast(ORDER_REFUND);

                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (powerManager.isScreenOn() == false) {
                            Utils.wakeScreen(context);
                        }

                        if (!MainActivity.isResumed){
                            showRefundNotification(orderNumber);
                        }
                    }
                }
            }

            // Only raises a flag through Utils; nothing else happens for this keyword.
            if (message != null && message.contains("assignment")){
                Log.i("_onMessageReceived_", "assignment push");
                Utils.setRestaurantCountChanged(context, true);
            }

            if (message != null && message.contains("olo_start")){
                Log.i("_onMessageReceived_", "olo start push");

                //read the order number
                context = this.getApplicationContext();
                String buffer = "";
                for (int i = message.length() - 1; i >= 0; i--) {
                    if (message.charAt(i) == ',')
                        break;
                    buffer = message.charAt(i) + buffer;
                }

                // Uses the same trailing-number parse as orders, so -2 becomes the notification id
                // when parsing fails.
                int orderNumber = -2;
                try {
                    orderNumber = Integer.valueOf(buffer);
                } catch (Exception e) {
                }

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isScreenOn() == false) {
                    Utils.wakeScreen(context);
                }

                if (!MainActivity.isResumed){
                    showOloStartNotification(orderNumber);
                }

            }
        }
    }

    /**
     * Posts the heartbeat reply with the GCM id, device info from Utils and, for a closed
     * restaurant, confirm=closed. It blocks the calling thread for up to 10 seconds waiting for
     * the result. A 403 restarts MainActivity through Utils, and a 204 passes true to
     * updateStatusNotification. Any other code, a timeout or an exception passes false.
     */
    void respondToHeartbeat(String loginToken, String mgcmId, Boolean confirmClose){
        LogStore.addLog(context, "Push - Respond to heartbeat");
        Log.i("ServiceOrder", "LoginToken " + (loginToken.isEmpty() ? "missing" : "present"));
        String device;
        device = Utils.buildDeviceInfo(context);

        String requestURL = Utils.getBaseUrl(context) + "heartbeat";

        RestClient restClient = new RestClient();

        restClient.setUrl(requestURL);
        restClient.addHeader("Authorization", loginToken);
        restClient.addParam("id", mgcmId);
        restClient.addParam("device",device);
        if (confirmClose)
            restClient.addParam("confirm", "closed");

        Object[] requestArgs = {restClient, HttpMethod.POST};
        RestTask restTask = new RestTask(context, true);
        SharedPreferences osPrefs = context.getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        restTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestArgs);

        RestResult result = null;
        try {
            // get waits on the AsyncTask, and any of the three caught exceptions leaves result
            // null.
            result = (RestResult) restTask.get(10000, TimeUnit.MILLISECONDS);
            Log.i("ServiceOrder", "Code "+ String.valueOf(result.statusCode));
            Log.i("ServiceOrder", "Message "+ result.body);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        if (result != null) {
            if (result.statusCode == 403 && !loginToken.isEmpty()){
                Log.i("StartMainApp from PushHeartbeat", "FROM PUSH HEARTBEAT");
                Utils.restartMainActivity(context, true);
            }
            else if (result.statusCode == 204) {
                Utils.updateStatusNotification(context, true, false);
            }
            else  Utils.updateStatusNotification(context, false, false);
        }
        else  Utils.updateStatusNotification(context, false, false);
    }

    /**
     * Posts the stored GCM registration id, or "no_reg_id" when none is stored, to the debug
     * heartbeat endpoint, then waits up to 10 seconds and discards the result; nothing is sent
     * while logged out.
     */
    void sendDebugHeartbeat(){

        prefs = context.getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        loginToken = prefs.getString("RestaurantLoginToken", "");
        if (!loginToken.isEmpty()){
            String requestURL;
            String GCMToken = prefs.getString("register_id", "no_reg_id");
            requestURL = Utils.getBaseUrl(context) + "heartbeat_debug";

            RestClient restClient = new RestClient();

            restClient.setUrl(requestURL);
            restClient.addHeader("Authorization", loginToken);
            restClient.addParam("token", GCMToken);

            Object[] requestArgs = {restClient, HttpMethod.POST};
            RestTask restTask = new RestTask(context, true);
            restTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestArgs);

            RestResult result = null;
            try {
                result = (RestResult) restTask.get(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    }
}
