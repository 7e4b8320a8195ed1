/*
 * Base class that ties broadcast receivers and shared status flags to the activity lifecycle. Each
 * onResume registers receivers for SMS-sent, SMS-delivered and connectivity broadcasts, and each
 * onPause unregisters them, so they only fire while the screen is in the foreground. Connectivity
 * changes reach subclasses through an ActivityResultCallback that calls onConnectivityChanged.
 * Static fields hold the polling task and adapter shared by every subclass.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.zalvotor.restaurantapp.Callback;
import com.zalvotor.restaurantapp.ConnectivityReceiver;
import com.zalvotor.restaurantapp.OrderPollingTask;
import com.zalvotor.restaurantapp.adapter.OrderAdapter;

abstract public class BaseActivity extends Activity {

    /**
     * Static, so one flag serves every subclass: it reflects whichever activity last resumed or
     * paused, not this instance.
     */
    public static boolean isResumed = false;
    /**
     * Also shared, so destroying any activity clears it even while another created activity is
     * still alive.
     */
    public static boolean isCreated = false;

    /**
     * Static, so each pollOrders call replaces the task reference shared by all activities.
     */
    protected static OrderPollingTask orderPollingTask = null;
    protected static OrderAdapter orderAdapter = null;

    private ConnectivityReceiver connectivityReceiver;
    /**
     * Each activity creates its own SMS receivers with the object and reuses them on every resume.
     */
    private BroadcastReceiver smsSentReceiver = new SmsSentReceiver(this);
    private BroadcastReceiver smsDeliveredReceiver = new SmsDeliveredReceiver(this);

    protected int userId = -1;
    protected int restaurantId = -1;
    protected String screenName = "";

    private void registerReceivers() {

        IntentFilter sentFilter = new IntentFilter();
        sentFilter.addAction("com.gloriafood.restaurantApp.SMS_SENT");
        registerReceiver(smsSentReceiver, sentFilter);

        IntentFilter deliverFilter = new IntentFilter();
        deliverFilter.addAction("com.gloriafood.restaurantApp.SMS_DELIVERED");
        registerReceiver(smsDeliveredReceiver, deliverFilter);

        // A new callback and connectivity receiver are built on every resume, replacing the one
        // unregistered in the last pause.
        Callback callback = new ActivityResultCallback(this);

        connectivityReceiver = new ConnectivityReceiver(this, callback);
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction("com.gloriafood.restaurantApp.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    /**
     * Must mirror registerReceivers, because unregistering a receiver that is not registered
     * throws IllegalArgumentException; the pairing relies on onPause always following onResume.
     */
    private void unregisterReceivers() {
        unregisterReceiver(smsSentReceiver);
        unregisterReceiver(smsDeliveredReceiver);
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Starts a new task on each call on the shared thread pool, so overlapping calls can run at
     * once, and only the newest is kept in orderPollingTask.
     */
    public void pollOrders(Boolean silent) {
        orderPollingTask = new OrderPollingTask(this, silent);
        orderPollingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, silent);
    }

    /**
     * Empty hook for subclasses; the connectivity receiver reaches it through
     * ActivityResultCallback with a status and a message.
     */
    protected void onConnectivityChanged(Boolean success, String message) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Created", "Created - " + this.getClass().getSimpleName());
        isCreated = true;

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Destroyed", "Destroyed - " + this.getClass().getSimpleName());
        isCreated = false;
    }

    @Override
    protected void onPause() {
        unregisterReceivers();
        super.onPause();
        isResumed = false;
        Log.i("Paused", "Paused - " + this.getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        registerReceivers();
        super.onResume();
        isResumed = true;
        Log.i("Resumed", "Resumed - " + this.getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("Stopped", "Stopped - " + this.getClass().getSimpleName());
    }
}
