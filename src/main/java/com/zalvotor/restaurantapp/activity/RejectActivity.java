/*
 * Screen for rejecting one order, loaded from LocalDatabase by the "orderid" extra, where the user
 * can call the client, type a reason and mark the order rejected. Pressing reject disables the
 * cancel layout, shows the progress circle and runs RejectOrderTask on a new thread. onRejected
 * handles success by storing the REJECTED status and closing the screen, and onRejectFailed
 * handles failure by posting ConnectionErrorRunnable to the UI thread. onConnectivityChanged shows
 * or hides a connection banner and enables the reject button to match. A receiver for the
 * ORDER_MISSED broadcast is registered in onResume and unregistered in onPause, so it listens only
 * while the screen is in the foreground.
 */
package com.zalvotor.restaurantapp.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.AnimatingLinearLayout;
import com.zalvotor.restaurantapp.ConfirmRetryDialog;
import com.zalvotor.restaurantapp.LocalDatabase;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;

public class RejectActivity extends BaseActivity {

    /**
     * Stays -1 until onCreate reads the "orderid" extra.
     */
    private int orderId = -1;
    private String phoneNumber;
    /**
     * Built once with this activity and reused for every onResume and onPause registration pair.
     */
    private BroadcastReceiver orderMissedReceiver =
        new RejectFinishReceiver(this);

    private LocalDatabase orderStore;
    Order order;

    int timeoutMillis = 15000; // 15 seconds

    private Runnable rejectTask = null;
    /**
     * Restaurant login token read in onCreate from LoginSharedPreferences; empty when none is
     * saved.
     */
    String token = "";
    ProgressBar progressBar = null;
    ConfirmRetryDialog progressDialog = null;
    EditText reasonField = null;
    /**
     * onRejected stores this as the reject reason only when it is non-empty, so an empty reason
     * leaves the order's existing reason untouched.
     */
    String reason = "";

    void showProgressDialog(String title, String message) {
        // The dialog is built once and reused: title, message, cancelable flag and the
        // RejectMarkTask retry listener are set only on the first call, so later calls show the
        // first title and message whatever arguments they pass.
        if (progressDialog == null) {
            progressDialog = new ConfirmRetryDialog(this, true, false);
            progressDialog.setTitleText(title);
            progressDialog.setContentText(message);
            progressDialog.setCancelable(true);
            progressDialog.setRetryListener(new RejectMarkTask(this));
        }
        progressDialog.show();
    }

    void onRejected() {
        // Re-enable the cancel layout
        ((LinearLayout) findViewById(R.id.layout_cancel)).setClickable(true);

        // Update order in db
        LocalDatabase localDatabase = LocalDatabase.getInstance(this);
        // The in-memory order loaded in onCreate is changed and written back, so the status and
        // reason are stored before the screen closes.
        order.setStatus(OrderStatus.REJECTED);
        if (!TextUtils.isEmpty(reason)) {
            order.setRejectReason(reason);
        }
        localDatabase.updateOrder(order);

        // Go back to AcceptReject screen
        if (isTaskRoot()) {
            startActivity(new Intent(this, AcceptRejectActivity.class));
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        // Dismissing before finish keeps a showing dialog from outliving its activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    @Override
    public void onConnectivityChanged(Boolean success, String message) {
        Typeface regularFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansRegular.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansMedium.ttf");
        AnimatingLinearLayout connectionLayout =
                (AnimatingLinearLayout) findViewById(R.id.layout_connection_status_reject);
        Button reject_button = ((Button) findViewById(R.id.button_reject_mark));
        reject_button.setTypeface(mediumFont);
        // true hides the status banner and allows rejecting. false shows the given message and
        // disables the reject button until a later call re-enables it.
        if (success) {
            connectionLayout.hide(true);
            reject_button.setEnabled(true);
        } else {
            TextView text_conn = (TextView) findViewById(R.id.text_view_connection_reject);
            text_conn.setTypeface(regularFont);
            text_conn.setText(message);
            connectionLayout.show(true);
            reject_button.setEnabled(false);
        }
    }

    void onRejectFailed() {
        // Re-enable the cancel layout
        ((LinearLayout) findViewById(R.id.layout_cancel)).setClickable(true);
        // The error display runs on the UI thread through ConnectionErrorRunnable.
        runOnUiThread(new ConnectionErrorRunnable(this));
    }

    public void back_OnClick(View view) {
        Log.i(screenName, "press Back");
        // Same exit as onRejected without touching the order: relaunch AcceptRejectActivity if
        // this is the task root, dismiss any dialog, then slide out.
        if (isTaskRoot()) {
            startActivity(new Intent(this, AcceptRejectActivity.class));
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    // Hardware back is ignored on this screen
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Reject screen";
        setContentView(R.layout.activity_reject);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; getInt returns 0 when "orderid" is missing, and
        // order 0 is then looked up.
        orderId = bundle.getInt("orderid");

        orderStore = LocalDatabase.getInstance(this);
        order = orderStore.getOrder(orderId);
        // With no stored order for the id there is nothing to reject, so the screen closes.
        if (order == null) {
            Log.i(screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
            finish();
            return;
        }

        Button btn_call = (Button) findViewById(R.id.button_reject_call);
        phoneNumber = order.getClientPhone();
        // The client phone is kept in phoneNumber for reject_call_onClick as well as shown on the
        // button.
        btn_call.setText(phoneNumber);

        // Progress bar shown while rejecting
        progressBar = (ProgressBar) findViewById(R.id.progress_circle_reject);

        // Get reference to reason field
        reasonField = (EditText) findViewById(R.id.edit_text_reject_reason);

        // Restaurant login token
        SharedPreferences preferences = getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        token = preferences.getString("RestaurantLoginToken", "");

        // Task run when the reject button is pressed
        rejectTask = new RejectOrderTask(this);

        // Fonts initialization
        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansRegular.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansLight.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansMedium.ttf");

        // Bind fonts to text views

        TextView titleTextView = (TextView) findViewById(R.id.text_view_reject_title);
        titleTextView.setTypeface(titleFont);

        TextView step1Title = (TextView) findViewById(R.id.text_view_reject_step1_title);
        step1Title.setTypeface(regularFont);
        ((TextView) findViewById(R.id.text_view_reject_step1)).setTypeface(regularFont);

        TextView step2Title = (TextView) findViewById(R.id.text_view_reject_step2_title);
        step2Title.setTypeface(regularFont);
        ((TextView) findViewById(R.id.text_view_reject_step2)).setTypeface(regularFont);

        TextView noteTextView = (TextView) findViewById(R.id.text_view_reject_note);
        noteTextView.setTypeface(lightFont);

        btn_call.setTypeface(mediumFont);
        reasonField.setTypeface(lightFont);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, which always runs before onPause, so the
        // receiver is registered when this runs.
        unregisterReceiver(orderMissedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter orderMissedFilter = new IntentFilter();
        orderMissedFilter.addAction("com.gloriafood.restaurantapp.ORDER_MISSED");
        registerReceiver(orderMissedReceiver, orderMissedFilter);
    }

    public void reject_call_onClick(View view) {
        Log.i(screenName, "press Call");
        // Only place the call when a SIM card is ready
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // ACTION_CALL places the call directly instead of opening the dialer; without a ready SIM
        // no call intent is sent and a toast says the device cannot call.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        } else {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.reject_device_not_phone),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    public void reject_mark_onClick(View view) {
        Log.i(screenName, "press Reject");

        // Disable the cancel layout and show the progress bar
        ((LinearLayout) findViewById(R.id.layout_cancel)).setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(rejectTask).start();
    }
}
