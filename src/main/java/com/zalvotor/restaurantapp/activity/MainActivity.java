/*
 * Runs the restaurant's main order screen. It lists the orders held in the local database, keeps
 * background polling and services going, and hosts the side drawer's menu actions. onCreate binds
 * the views and starts the polling alarm, the ringer service and a restaurant sync thread. onStart
 * reloads the list through refreshOrderList, and onResume registers the broadcast receivers that
 * onPause removes again. A first-use tutorial is kept as a step number from 1 to 4 plus flags in
 * LoginSharedPreferences; checkFirstTimeUse, showTutorialStep, updateTutorial and onStart read and
 * advance it. logOut and logOutRestaurant send a token DELETE, wipe stored credentials and local
 * data, and start the login or restaurant list screen in a fresh task.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.AnimatingLinearLayout;
import com.zalvotor.restaurantapp.ConfirmRetryDialog;
import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.PastOrdersTask;
import com.zalvotor.restaurantapp.LogStore;
import com.zalvotor.restaurantapp.LocalDatabase;
import com.zalvotor.restaurantapp.ReceiverStartPollService;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.LogDialog;
import com.zalvotor.restaurantapp.ServiceKeepAlivePolling;
import com.zalvotor.restaurantapp.ServiceRinger;
import com.zalvotor.restaurantapp.RestaurantDatabase;
import com.zalvotor.restaurantapp.adapter.OrderAdapter;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements onRefresh for both swipe layouts and onScroll, which decides when pull-to-refresh is
 * allowed. The fields below hold views and listeners that onCreate binds and that the lifecycle
 * methods register and release.
 */
public class MainActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Public and false by default; button_about_onClick branches on it.
     */
    public boolean showRestaurantId = false;
    /**
     * Bound in onCreate; onScroll checks it for null and reads its first child's position.
     */
    public ListView mainListView;
    /**
     * Bound in onCreate; the settings and menu buttons open and close leftDrawer through it.
     */
    DrawerLayout drawerLayout;
    RelativeLayout leftDrawer;
    LinearLayout emptyDataLayout;
    private EditText searchEditText;
    /**
     * Loaded in onCreate. updateTutorial starts it on the tutorial views, so updateTutorial must
     * not run before onCreate has assigned it.
     */
    private Animation goLeftAnimation = null;
    /**
     * Hold the next tutorial header and body strings chosen by updateTutorial. That method sets
     * these fields rather than the views' text, and resets both to empty when the tutorial ends.
     */
    String tutorialHeader = "";
    String tutorialText = "";
    /**
     * Last PastOrdersTask started by startDataLoad; each call replaces the reference with a new
     * task.
     */
    private PastOrdersTask loadDataTask = null;
    TextView restaurantNameView = null;
    private Button changeRestaurantButton = null;
    private TextView appVersionView = null;
    private TextView titleView = null;
    private TextView ordersSettingsView = null;
    private TextView accountSettingsView = null;
    private TextView settingsView = null;
    private Button myOrdersButton = null;
    private Button testOrderButton = null;
    private Button clearOrdersButton = null;
    private Button myAccountButton = null;
    private Button supportButton = null;
    private Button adminButton = null;
    private Button feedbackButton = null;
    private Button termsButton = null;
    private Button aboutButton = null;
    private Button logoutButton = null;
    private Button emptyDataButton;
    private TextView emptyDataTextView;

    /**
     * Holds the RestaurantDataLoader most recently started by startBackgroundSync.
     */
    private Runnable connectionRunnable = null;
    /**
     * Each receiver is created once with the activity, registered in onResume and unregistered in
     * onPause. Both calls need the same instance, and these fields are never reassigned in this
     * class.
     */
    private BroadcastReceiver logoutReceiver = new LogoutReceiver(this);
    private BroadcastReceiver newEmailReceiver = new NewEmailReceiver(this);
    private BroadcastReceiver newOrderReceiver = new OrdersChangedReceiver(this);
    private BroadcastReceiver orderRefundReceiver = new OrderUpdateReceiver(this);
    private BroadcastReceiver testOrderMissedReceiver = new TestOrderReceiver(this);
    /**
     * Attached to the empty-state button by showDataEmpty.
     */
    View.OnClickListener fetchOrdersClickListener = new LoadDataClickListener(this);
    /**
     * Pull-to-refresh around the order list; onScroll enables it only while the list sits at its
     * very top.
     */
    public SwipeRefreshLayout refreshLayout;
    /**
     * Wraps the empty-state view. onCreate keeps it disabled so it cannot be swiped, but it is
     * styled with the same listener.
     */
    private SwipeRefreshLayout emptyRefreshLayout;


    /**
     * Routes a swipe on either layout to this activity's onRefresh and gives the spinner one
     * color.
     */
    private void styleRefreshLayout(SwipeRefreshLayout layout) {
        layout.setOnRefreshListener(this);
        layout.setColorSchemeResources(R.color.green_button_pressed);
    }

    /**
     * Ends the spinner on the given layout at once.
     */
    private void stopRefreshing(SwipeRefreshLayout layout, boolean showToast) {
        layout.setRefreshing(false);
    }

    // advance the first-time tutorial to the step matching the saved state
    void updateTutorial(Boolean tutorialIsActive, int numOrders) {
        // Hidden first. Only the step-4 branch shows it again, so a call that matches no branch
        // leaves the empty-state view hidden.
        emptyDataLayout.setVisibility(View.GONE);
        android.content.SharedPreferences loginPrefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor prefsEditor = loginPrefs.edit();
        // FirstTimeUse defaults to true, so a fresh install counts as new. FirstTimeStep defaults
        // to -1, which matches no branch below.
        Boolean tutorialIsNew = loginPrefs.getBoolean("FirstTimeUse", true);
        int consecutiveStep = loginPrefs.getInt("FirstTimeStep", -1);
            Boolean hasMoreOrders = loginPrefs.getBoolean("FirstTimeAnotherOrder", false);
            Boolean hasExpectedTestOrderMissed = loginPrefs.getBoolean("TestOrderMissed", false);

        View tutorialTopView = findViewById(R.id.view_tutorial_top);
        ImageView arrowImageView = (ImageView) findViewById(R.id.image_view_arrow);
        ImageView tutorialImageView = (ImageView) findViewById(R.id.image_view_tutorial);
        TextView tutorialHeaderTextView = (TextView) findViewById(R.id.text_view_tutorial_header);
        TextView tutorialTextView = (TextView) findViewById(R.id.text_view_tutorial);
        Button tutorialButton = (Button) findViewById(R.id.button_tutorial);
        LinearLayout testOrderLayout = (LinearLayout) findViewById(R.id.layout_test_button);
        Button testOrderTextView = (Button) findViewById(R.id.button_test);

        Typeface brix = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");

        tutorialButton.setTypeface(brix);

        // Step 1 with an active call goes to 2, and step 2 with exactly three orders goes to 3.
        // Step 3 with exactly one order goes back to 1. Step 4 with an active call or either flag
        // ends the tutorial. Example: button_tutorial_onClick passes (true, 0), so at step 1 it
        // moves to step 2, at step 4 it finishes, and at step 2 or 3 nothing changes.
        if (tutorialIsNew) {
            if (consecutiveStep == 1 && tutorialIsActive) {
                // The test order is posted before the step is saved, so the in-progress screen
                // appears while that order is on its way.
                sendTestOrder();
                tutorialTopView.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                tutorialImageView.setVisibility((View.VISIBLE));
                tutorialImageView.setImageResource(R.drawable.tutorial_2);
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialTextView.setVisibility(View.VISIBLE);
                tutorialButton.setVisibility(View.GONE);

                // GO LEFT ANIMATION
                tutorialHeaderTextView.startAnimation(goLeftAnimation);
                tutorialTextView.startAnimation(goLeftAnimation);
                // Only the fields change here; this method never sets the visible header or body
                // text.
                tutorialHeader = getResources().getString(R.string.tutorial_inprogress);
                tutorialText = getResources().getString(R.string.tutorial_2);
                // Step 2 is committed right away, so after a restart onCreate's showTutorialStep
                // shows the in-progress screen.
                prefsEditor.putInt("FirstTimeStep", 2);
                prefsEditor.commit();
                // FirstTimeSetupRunnable runs after 9000 ms on the Looper of the calling thread,
                // which a plain Handler() requires.
                new android.os.Handler().postDelayed(new FirstTimeSetupRunnable(this), 9000);
                Log.i("FTU", "show Step 2");
            } else if (consecutiveStep == 2 && numOrders == 3) {
                tutorialTopView.setVisibility(View.VISIBLE);
                tutorialImageView.setVisibility((View.GONE));
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialTextView.setVisibility(View.GONE);
                tutorialButton.setVisibility(View.GONE);
                tutorialHeaderTextView.startAnimation(goLeftAnimation);
                tutorialHeader = getResources().getString(R.string.tutorial_3);
                prefsEditor.putInt("FirstTimeStep", 3);
                prefsEditor.commit();
                Log.i("FTU", "show Step 3");
            } else if (consecutiveStep == 3 && numOrders == 1) {
                tutorialTopView.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                tutorialImageView.setVisibility((View.VISIBLE));
                tutorialImageView.setImageResource(R.drawable.tutorial_1);
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialTextView.setVisibility(View.VISIBLE);
                tutorialButton.setVisibility(View.VISIBLE);
                tutorialButton.setText(R.string.tutorial_start);
                tutorialHeaderTextView.startAnimation(goLeftAnimation);
                tutorialTextView.startAnimation(goLeftAnimation);
                tutorialHeader = getResources().getString(R.string.tutorial_welcome);
                tutorialText = getResources().getString(R.string.tutorial_1);
                prefsEditor.putInt("FirstTimeStep", 1);
                prefsEditor.commit();

                Log.i("FTU", "show Step 1");
            } else if (consecutiveStep == 4 && (tutorialIsActive || hasMoreOrders || hasExpectedTestOrderMissed)) {
                tutorialTopView.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                tutorialImageView.setVisibility(View.GONE);
                tutorialHeaderTextView.setVisibility(View.GONE);
                tutorialTextView.setVisibility(View.GONE);
                tutorialButton.setVisibility(View.GONE);
                tutorialHeader = "";
                tutorialText = "";

                // Uses a separate editor from prefsEditor. Once FirstTimeUse is false, the outer
                // check stops every branch of this method from firing again.
                loginPrefs.edit().putBoolean("FirstTimeUse", false).commit();
                // Re-enables the test order button that showTutorialStep and checkFirstTimeUse
                // made unclickable and grey.
                testOrderLayout.setClickable(true);
                testOrderTextView.setTextColor(Color.WHITE);
                // The step stays at 4 after the tutorial ends.
                prefsEditor.putInt("FirstTimeStep", 4);
                prefsEditor.commit();
                emptyDataLayout.setVisibility(View.VISIBLE);
                Log.i("FTU", "show Step 4");
            }
        }
    }

    /**
     * Walks stored indices from last to first: with three orders, i = 0, 1, 2 reads indices 2, 1,
     * 0. The count is re-read on each pass, so the index follows the current count if the database
     * changes mid-loop. Whatever getOrder returns is added, null included. An empty database gives
     * an empty list.
     */
    final List<Order> loadOrders() {
        LocalDatabase database = LocalDatabase.getInstance(this);
        int numOrders = database.getOrderCount();
        List<Order> orderList = new ArrayList<Order>();
        for (int i = 0; i < numOrders; i++) {
            int orderId = database.getOrderId(database.getOrderCount() - i - 1);
            Order order = database.getOrder(orderId);
            orderList.add(order);
        }
        return orderList;
    }

    /**
     * Clears the Intercom client's user state; only logOut calls it, logOutRestaurant does not.
     */
    private void resetIntercom() {
        Intercom.client().reset();
    }

    /**
     * Shows the tutorial screen for the saved FirstTimeStep without changing it, unlike
     * updateTutorial, and sets the view text directly. For every step it hides the empty-state
     * view and makes the test order button unclickable and grey. A step outside 1 to 4 leaves the
     * tutorial views as they are, but the panel is still shown.
     */
    private void showTutorialStep() {
        emptyDataLayout.setVisibility(View.GONE);
        android.content.SharedPreferences prefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        int step = prefs.getInt("FirstTimeStep", -1);
        LinearLayout tutorialView = (LinearLayout) findViewById(R.id.layout_tutorial);
        View tutorialTopView = findViewById(R.id.view_tutorial_top);
        ImageView arrowImageView = (ImageView) findViewById(R.id.image_view_arrow);
        ImageView tutorialImageView = (ImageView) findViewById(R.id.image_view_tutorial);
        TextView tutorialHeaderTextView = (TextView) findViewById(R.id.text_view_tutorial_header);
        TextView tutorialTextView = (TextView) findViewById(R.id.text_view_tutorial);
        Button tutorialButton = (Button) findViewById(R.id.button_tutorial);

        tutorialView.setVisibility(View.VISIBLE);
        // Create Typeface objects and customize typeface
        Typeface brixSansRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
        Typeface brixSansMedium = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
        Typeface brixSansLight = Typeface.createFromAsset(getAssets(), "fonts/BrixSansLight.ttf");
        tutorialHeaderTextView.setTypeface(brixSansLight);
        tutorialTextView.setTypeface(brixSansRegular);
        tutorialButton.setTypeface(brixSansMedium);

        Button testOrderTextView = (Button) findViewById(R.id.button_test);
        LinearLayout testOrderLayout = (LinearLayout) findViewById(R.id.layout_test_button);
        testOrderLayout.setClickable(false);
        testOrderTextView.setTextColor(Color.GRAY);

        // show the current onboarding step
        switch (step) {
            case 1:
                tutorialTopView.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                tutorialImageView.setVisibility(View.VISIBLE);
                tutorialImageView.setImageResource((R.drawable.tutorial_1));
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialHeaderTextView.setText(getString(R.string.tutorial_welcome));
                tutorialTextView.setVisibility(View.VISIBLE);
                tutorialTextView.setText(getResources().getString(R.string.tutorial_1));
                tutorialButton.setVisibility(View.VISIBLE);
                tutorialButton.setText(R.string.tutorial_start);

                break;
            case 2:
                tutorialTopView.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
                tutorialImageView.setVisibility(View.VISIBLE);
                tutorialImageView.setImageResource((R.drawable.tutorial_2));
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialHeaderTextView.setText(getString(R.string.tutorial_inprogress));
                tutorialTextView.setVisibility(View.VISIBLE);
                tutorialTextView.setText(getResources().getString(R.string.tutorial_2));
                tutorialButton.setVisibility(View.GONE);

                break;
            case 3:
                tutorialTopView.setVisibility(View.VISIBLE);
                arrowImageView.setVisibility(View.VISIBLE);
                tutorialImageView.setVisibility(View.GONE);
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialHeaderTextView.setText(getString(R.string.tutorial_3));
                tutorialTextView.setVisibility(View.GONE);
                tutorialButton.setVisibility(View.GONE);

                break;
            case 4:
                tutorialTopView.setVisibility(View.VISIBLE);
                // INVISIBLE, not GONE, so the hidden arrow still takes its space in the layout, as
                // in step 3 where it is VISIBLE.
                arrowImageView.setVisibility(View.INVISIBLE);
                tutorialImageView.setVisibility(View.GONE);
                tutorialHeaderTextView.setVisibility(View.VISIBLE);
                tutorialHeaderTextView.setText(getString(R.string.tutorial_4));
                tutorialTextView.setVisibility(View.GONE);
                tutorialButton.setVisibility(View.VISIBLE);
                tutorialButton.setText(R.string.tutorial_finish);

                break;
        }
    }

    /**
     * Posts AccountNameRefresher to the UI thread, so this can be called from background threads.
     */
    final void postUiUpdate() {
        runOnUiThread(new AccountNameRefresher(MainActivity.this));
    }

    /**
     * Skips scheduling while ServiceKeepAlivePolling.running is set. Otherwise it sets a repeating
     * RTC_WAKEUP alarm that sends ReceiverStartPollService now and then every 1000 * 60 = 60000
     * ms, waking the device if needed.
     */
    private void schedulePolling() {
        if (!ServiceKeepAlivePolling.running) {
            Calendar cal = java.util.Calendar.getInstance();
            Intent intent = new Intent(this, ReceiverStartPollService.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Cancelling the alarm for the same broadcast PendingIntent (request code 1) first
            // leaves a single schedule, even when onCreate and onRefresh both call in.
            alarmManager.cancel(pendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 60, pendingIntent);
        }
    }

    /**
     * Runs on the shared thread pool, so the task does not queue behind other AsyncTasks on the
     * default serial executor.
     */
    private void startDataLoad() {
        this.loadDataTask = new PastOrdersTask(this);
        this.loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only makes sure polling is scheduled and ends the spinner at once. It does not load or wait
     * for any data itself.
     */
    @Override
    public void onRefresh() {

        schedulePolling();
        stopRefreshing(refreshLayout, false);
    }


    /**
     * Runs RestaurantDataLoader for the given id on a new plain thread; onCreate passes the id
     * from Utils.getRestaurantId.
     */
    void startBackgroundSync(int restaurant_id) {
        connectionRunnable = new RestaurantDataLoader(this, restaurant_id);
        new Thread(connectionRunnable).start();
    }

    /**
     * Looks up and changes views, so it has to run on the UI thread. Success hides the connection
     * banner with animation and enables the test order layout. Failure shows the message in the
     * banner and disables that layout.
     */
    @Override
    public void onConnectivityChanged(Boolean success, String message) {
        LinearLayout testOrderLayout = (LinearLayout) findViewById(R.id.layout_test_button);
        AnimatingLinearLayout connectionStatus = (AnimatingLinearLayout) findViewById(R.id.layout_connection_status_main);
        if (success) {
            // animate closed with animation
            connectionStatus.hide(true);
            testOrderLayout.setEnabled(true);
        } else {
            TextView connectionView = (TextView) findViewById(R.id.text_view_connection);
            Typeface brixSansRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
            connectionView.setTypeface(brixSansRegular);
            connectionView.setText(message);
            connectionStatus.show(true);
            testOrderLayout.setEnabled(false);
        }
    }


    /**
     * On a fresh install with an empty database this starts the tutorial at step 1. Otherwise it
     * marks first-time use as over.
     */
    public void checkFirstTimeUse() {
        android.content.SharedPreferences prefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        Boolean tutorialIsNew = prefs.getBoolean("FirstTimeUse", true);
        LocalDatabase database = LocalDatabase.getInstance(this);
        android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
        // Example: a new install whose database already holds one order takes the else branch.
        // FirstTimeUse then becomes false and the tutorial never starts.
        if (tutorialIsNew && database.getOrderCount() == 0) {
            emptyDataLayout.setVisibility(View.GONE);
            LinearLayout tutorialView = (LinearLayout) findViewById(R.id.layout_tutorial);
            tutorialView.setVisibility(View.VISIBLE);
            // The unread counter file name includes userId, so id 0 gives
            // "NbOrdersUnread0". Only that file is cleared.
            SharedPreferences prfs2 = this.getSharedPreferences("NbOrdersUnread" + String.valueOf(userId), Context.MODE_PRIVATE);
            prfs2.edit().clear().commit();

            // show tutorial first screen
            TextView tutorialHeaderTextView = (TextView) findViewById(R.id.text_view_tutorial_header);
            TextView tutorialTextView = (TextView) findViewById(R.id.text_view_tutorial);
            Typeface brixSansLight = Typeface.createFromAsset(getAssets(), "fonts/BrixSansLight.ttf");
            Typeface brixSansRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
            tutorialHeaderTextView.setTypeface(brixSansLight);
            tutorialTextView.setTypeface(brixSansRegular);
            tutorialHeaderTextView.setText(getString(R.string.tutorial_welcome));
            tutorialTextView.setText(getResources().getString(R.string.tutorial_1));

            // Saving step 1 makes onCreate call showTutorialStep on the next launch instead of
            // starting WaitForOrdersRunnable.
            prefsEditor.putInt("FirstTimeStep", 1);
            prefsEditor.commit();

            Button testOrderTextView = (Button) findViewById(R.id.button_test);
            LinearLayout testOrderLayout = (LinearLayout) findViewById(R.id.layout_test_button);
            // The test order button stays unclickable and grey until updateTutorial ends the
            // tutorial.
            testOrderLayout.setClickable(false);
            testOrderTextView.setTextColor(Color.GRAY);
            Log.i(screenName, "FTU: show Step 1");
        } else {
            prefsEditor.putBoolean("FirstTimeUse", false);
            prefsEditor.commit();
        }


    }

    public void button_about_onClick(View v) {
        Log.i("Menu", "press About");
        // When showRestaurantId is true, About logs restaurantId under a RESTAURANT_ID label
        // and offers to email logs instead of opening the about page.
        if (showRestaurantId) {
            SharedPreferences prefs = getSharedPreferences("MyAccountPrefs", Context.MODE_PRIVATE);
            // The entry is stored before the dialog is shown, with EmailLogsTask set as the
            // dialog's listener.
            LogStore.addLog(this, "RESTAURANT_ID: " + restaurantId);
            LogDialog sendLogsDialog = new LogDialog(this);
            sendLogsDialog.setListener(new EmailLogsTask(this));
            sendLogsDialog.show();


        } else {

            // Opens the about page address from string resources in whatever app handles
            // ACTION_VIEW.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_us_path)));
            startActivity(browserIntent);
        }
    }

    public void button_admin_onClick(View v) {
        Log.i("Menu", "press Menu Admin");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.restaurant_admin_path)));
        startActivity(browserIntent);
    }

    /**
     * Goes straight to logOutRestaurant with no confirmation.
     */
    public void button_change_restaurant_onClick(View v) {
        logOutRestaurant();
    }

    /**
     * Asks for confirmation first. Only the OK button, wired to the LogoutTask listener, acts; the
     * dialog is cancelable, so back dismisses it with no effect.
     */
    public void button_clear_orders_onClick(View v) {
        ConfirmRetryDialog clearOrdersDialog = new ConfirmRetryDialog(this, true, false);
        clearOrdersDialog.setTitleText("Clear all orders");
        clearOrdersDialog.setContentText("Are you sure you want to clear all the orders?");
        clearOrdersDialog.setCancelable(true);
        clearOrdersDialog.setRetryText("OK");
        clearOrdersDialog.setRetryListener(new LogoutTask(this));
        clearOrdersDialog.show();
    }

    public void button_feedback_onClick(View v) {
        Log.i("Menu", "press Feedback");
        startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
    }

    /**
     * Starts a new PastOrdersTask through startDataLoad.
     */
    public void button_load_data_onClick(View v) {
        startDataLoad();
    }

    public void button_my_account_onClick(View v) {
        Log.i("Menu", "press MyAccount");
        startActivity(new Intent(MainActivity.this, MyAccountActivity.class));
    }

    /**
     * Only closes the drawer; no other screen is opened.
     */
    public void button_my_orders_onClick(View v) {
        Log.i(screenName, "Menu: press MyOrders");
        drawerLayout.closeDrawer(leftDrawer);
    }

    public void button_settings_onClick(View v) {
        Log.i(screenName, "press Menu");
        drawerLayout.openDrawer(leftDrawer);
    }

    public void button_status_filter_onClick(View v) {
        startActivity(new Intent(MainActivity.this, StatusFilterActivity.class));
    }

    /**
     * Opens the Intercom message composer.
     */
    public void button_support_onClick(View v) {
        Intercom.client().displayMessageComposer();
    }

    public void button_terms_onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.terms_and_conditions_path)));
        startActivity(browserIntent);
    }

    /**
     * The test order request runs in the background, so the drawer closes without waiting for it.
     */
    public void button_test_onClick(View v) {
        Log.i(screenName, "Menu: press NewTestOrder");
        sendTestOrder();
        drawerLayout.closeDrawer(leftDrawer);
    }


    /**
     * Passes active = true and zero orders, so only the step-1 and step-4 branches of
     * updateTutorial can fire.
     */
    public void button_tutorial_onClick(View v) {
        updateTutorial(true, 0);
    }


    /**
     * The empty-state message reflects the adapter before the reload. An adapter with no orders at
     * all gets the fetch button; otherwise the filter message is shown. The adapter is then
     * cleared and LoadOrdersTask refills it. Before onCreate creates the adapter, only the task
     * runs.
     */
    public void refreshOrderList() {

        if (orderAdapter != null) {
            if (orderAdapter.hasNoOrders()) {
                showDataEmpty();
            } else {
                showFilterEmpty();
            }

            orderAdapter.clearOrders();
        }
        new LoadOrdersTask(this).execute();
    }

    void sendTestOrder() {
        android.content.SharedPreferences loginPrefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        // Empty when no restaurant token is stored; the header is then sent with an empty value.
        String loginToken = loginPrefs.getString("RestaurantLoginToken", "");

        // Posts to the order_test endpoint under the base URL from Utils.getBaseUrl.
        String testOrderUrl = Utils.getBaseUrl(this) + "order_test";

        RestClient restClient = new RestClient();
        restClient.setUrl(testOrderUrl);
        restClient.addHeader("Authorization", loginToken);
        Object[] REST_parms = {restClient, HttpMethod.POST};
        RestTask testOrderTask = new RestTask(MainActivity.this, true);

        testOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REST_parms);

        // TestOrderRunnable starts on its own thread right away, in parallel with the request
        // rather than after its result.
        Runnable missedTestOrderPollTask = new TestOrderRunnable(this);
        new Thread(missedTestOrderPollTask).start();
    }

    /**
     * Full logout: stops polling and revokes the token on the server. It then clears both tokens,
     * both ids, the account prefs and both databases, restores audio and Intercom state, and opens
     * login in a new task.
     */
    public void logOut() {

        LogStore.addLog(this, "LOG OUT");

        // Stop the keep alive polling service
        Intent intent = new Intent(this, ServiceKeepAlivePolling.class);
        this.stopService(intent);

        // logout token
        android.content.SharedPreferences loginPrefs = this.getSharedPreferences(
                "LoginSharedPreferences", Context.MODE_PRIVATE);
        String authToken = loginPrefs.getString("RestaurantLoginToken", "");
        String dummyAuthToken = "YOUR_DUMMY_AUTH_TOKEN";
        // If we are already logged out we try to do a dummy logout anyway
        if (authToken.isEmpty()) {
            authToken = dummyAuthToken;
        }
        String urlWithDomain = Utils.getBaseUrl(this) + "auth_token";
        RestClient restClient = new RestClient();
        restClient.setUrl(urlWithDomain);
        restClient.addHeader("Authorization", authToken);
        Object[] REST_parms = {restClient, HttpMethod.DELETE};
        RestTask logoutTask = new RestTask(this, true);
        // run the Logout request in parallel and wait for a short time
        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REST_parms);
        try {
            // Waits at most 12 ms. A timeout or any other failure is swallowed and local cleanup
            // goes on, while the request may still finish in the background.
            RestResult result = (RestResult) logoutTask.get(12, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // do nothing if timeout expires
        }

        // clear the preferences
        final android.content.SharedPreferences.Editor loginPrefsEditor = loginPrefs.edit();
        // Tokens are set to empty strings and ids to -1 rather than removed.
        loginPrefsEditor.putString("LoginToken", "");
        loginPrefsEditor.putString("RestaurantLoginToken", "");
        loginPrefsEditor.putInt("restaurant_id", -1);
        loginPrefsEditor.putInt("user_id", -1);
        loginPrefsEditor.commit();

        // clear local storage
        android.content.SharedPreferences account = this.getSharedPreferences("MyAccountPrefs", Context.MODE_PRIVATE);
        account.edit().clear().commit();

        Utils.updateStatusNotification(this, false, true);
        // Empties the restaurant database's contents before reset is called on both database
        // classes.
        RestaurantDatabase.getInstance(this).clear();
        RestaurantDatabase.reset();
        LocalDatabase.reset();
        AudioManager audioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
        // Sets the music stream volume to 20 and the audio mode back to normal. The flags value 0
        // shows no volume UI for the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        audioManager.setMode(audioManager.MODE_NORMAL);
        resetIntercom();
        // Launch the login activity of the application
        Intent myIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the current task, so back cannot return to the order
        // screen; finish ends this instance as well.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
        finish();
    }

    /**
     * Restaurant-only logout, unlike logOut: it sends the DELETE even with an empty token and
     * keeps LoginToken and user_id. It leaves RestaurantDatabase and Intercom untouched and resets
     * only LocalDatabase.
     */
    public void logOutRestaurant() {

        LogStore.addLog(this, "RESTAURANT LOG OUT");

        // Stop the keep alive polling service
        Intent intent = new Intent(this, ServiceKeepAlivePolling.class);
        this.stopService(intent);

        // logout token
        android.content.SharedPreferences loginPrefs = this.getSharedPreferences(
                "LoginSharedPreferences", Context.MODE_PRIVATE);
        String authToken = loginPrefs.getString("RestaurantLoginToken", "");

        String urlWithDomain = Utils.getBaseUrl(this) + "auth_token";
        RestClient restClient = new RestClient();
        restClient.setUrl(urlWithDomain);
        restClient.addHeader("Authorization", authToken);
        Object[] REST_parms = {restClient, HttpMethod.DELETE};
        RestTask logoutTask = new RestTask(this, true);
        // run the Logout request in parallel and wait for a short time
        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REST_parms);
        try {
            // Same 12 ms wait as in logOut; failures and timeouts are ignored.
            RestResult result = (RestResult) logoutTask.get(12, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // do nothing if timeout expires
        }

        // clear the preferences
        final android.content.SharedPreferences.Editor loginPrefsEditor = loginPrefs.edit();
        // Only the restaurant token and id are cleared; LoginToken and user_id remain stored.
        loginPrefsEditor.putString("RestaurantLoginToken", "");
        loginPrefsEditor.putInt("restaurant_id", -1);
        loginPrefsEditor.commit();

        // clear local storage
        android.content.SharedPreferences account = this.getSharedPreferences("MyAccountPrefs", Context.MODE_PRIVATE);
        account.edit().clear().commit();

        Utils.updateStatusNotification(this, false, true);

        LocalDatabase.reset();
        AudioManager audioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        audioManager.setMode(audioManager.MODE_NORMAL);

        // Users with several restaurants go to the restaurant list; everyone else goes back to
        // login.
        if (Utils.hasMultipleRestaurants(this)) {
            Intent myIntent = new Intent(this, RestaurantListActivity.class);
            // Launch the restaurant list view activity of the application
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();

        } else {

            // Launch the log in view activity of the application
            Intent myIntent = new Intent(this, LoginActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Both views are assigned in onCreate, so an earlier call does nothing. This message is for
     * orders that exist but are all hidden by the filter, so the fetch button is hidden.
     */
    public void showFilterEmpty() {
        if (emptyDataTextView != null && emptyDataButton != null) {
            emptyDataTextView.setText(getString(R.string.order_list_view_filter_empty));
            emptyDataTextView.setVisibility(View.VISIBLE);
            emptyDataButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty state for no orders at all: shows the text and a button that runs
     * fetchOrdersClickListener.
     */
    public void showDataEmpty() {
        if (emptyDataTextView != null && emptyDataButton != null) {
            emptyDataTextView.setText(R.string.order_list_view_data_empty);
            emptyDataTextView.setVisibility(View.VISIBLE);

            emptyDataButton.setText(getString(R.string.order_list_view_fetch_orders));
            emptyDataButton.setOnClickListener(fetchOrdersClickListener);
            emptyDataButton.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Runs the full logOut with no confirmation.
     */
    public void logout_onClick(View v) {
        Log.i("Menu", "press Logout");
        logOut();

    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Main screen";
        setContentView(R.layout.activity_main);
        searchEditText = (EditText) findViewById(R.id.edit_text_main_search);

        // Sends search text changes to SearchTextWatcher.
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));
        // make sure the system log level is 5000 before any other action
        int maxLogsFromMemory = LogStore.getMaxLogs(this);
        // Any stored limit other than 5000 is replaced and the existing logs are cleared. Once
        // 5000 is stored, later launches keep their logs.
        if (maxLogsFromMemory != 5000) {
            LogStore.setMaxLogs(this, 5000);
            LogStore.clearLogs(this);
        }


        android.content.SharedPreferences loginPrefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);

        // Polling, the ringer service and the restaurant sync all start before most views are
        // bound.
        schedulePolling();

        // start service ServiceRinger
        Intent intent = new Intent(this, ServiceRinger.class);
        this.startService(intent);

        // preload the restaurant configuration
        int restaurant_id = Utils.getRestaurantId(this);
        startBackgroundSync(restaurant_id);

        Typeface duplicate = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
        Typeface brixSansRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
        Typeface brixSansMedium = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");

        changeRestaurantButton = (Button) findViewById(R.id.button_settings_change_restaurant);
        changeRestaurantButton.setTypeface(brixSansRegular);
        // The change-restaurant button is shown only when Utils reports more than one restaurant.
        if (Utils.hasMultipleRestaurants(this)) {
            changeRestaurantButton.setVisibility(View.VISIBLE);
        } else {
            changeRestaurantButton.setVisibility(View.GONE);
        }
        appVersionView = (TextView) findViewById(R.id.text_view_settings_app_version);
        appVersionView.setText(getString(R.string.settings_app_version) + " " + Utils.getAppVersion(this));
        titleView = ((TextView) findViewById(R.id.text_view_main_title));
        titleView.setTypeface(duplicate);
        Button myAccountButtonBkg = ((Button) findViewById(R.id.button_my_account));
        // Defaults to true, so without a stored value the My Account text is drawn red, rgb(220,
        // 80, 80).
        Boolean isTesting = Boolean.valueOf(loginPrefs.getBoolean("is_testing_version", true));
        if (isTesting) {
            myAccountButtonBkg.setTextColor(Color.rgb(220, 80, 80));
        } else {
            myAccountButtonBkg.setTextColor(Color.WHITE);
        }

        mainListView = (ListView) findViewById(R.id.list_view_main);
        emptyDataLayout = (LinearLayout) findViewById(R.id.list_view_main_data_empty_view);
        emptyDataTextView = (TextView) findViewById(R.id.list_view_main_data_empty_text_view);
        emptyDataButton = (Button) findViewById(R.id.list_view_main_data_empty_button);
        emptyDataTextView.setTypeface(brixSansRegular);
        emptyDataButton.setTypeface(brixSansMedium);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_view_main_refresh_swiper);
        // style before binding to the list view
        styleRefreshLayout(refreshLayout);
        emptyRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_view_main_data_empty_swiper);
        // disable swipeable option since this is only the background
        emptyRefreshLayout.setEnabled(false);
        styleRefreshLayout(emptyRefreshLayout);
        // bind the background to the list view
        mainListView.setEmptyView(emptyRefreshLayout);

        // Reset is called before getInstance on each create; the instance obtained here goes to
        // the adapter and the layout listener.
        LocalDatabase.reset();
        LocalDatabase database = LocalDatabase.getInstance(this);


        // show the tutorial dialog if it's the first time using the app
        Boolean tutorialIsNew = loginPrefs.getBoolean("FirstTimeUse", true);
        int consecutiveStep = loginPrefs.getInt("FirstTimeStep", -1);

        // Step -1 means checkFirstTimeUse has not saved a step yet, and WaitForOrdersRunnable runs
        // off the UI thread. With a saved step and the tutorial still new, that step's screen is
        // shown at once.
        if (tutorialIsNew && consecutiveStep == -1) {
            // wait for the test order to be loaded before allowing the user to swipe the tutorial
            Runnable waitForTestOrderRunnable = new WaitForOrdersRunnable(MainActivity.this);
            Thread waitForTestOrderThread = new Thread(waitForTestOrderRunnable);
            waitForTestOrderThread.start();
        } else if (tutorialIsNew) {
            showTutorialStep();

        }

        // orderAdapter stays null until here. refreshOrderList checks for that.
        orderAdapter = new OrderAdapter(this, database);

        mainListView.setAdapter(orderAdapter);
        // The layout listener gets the login prefs and the database; the item click listener gets
        // only the prefs.
        mainListView.addOnLayoutChangeListener(new LayoutChangeListener(MainActivity.this, loginPrefs, database));
        mainListView.setOnItemClickListener(new OrderItemClickListener(this, loginPrefs));

        restaurantNameView = (TextView) findViewById(R.id.text_view_settings_restaurant_name);
        restaurantNameView.setTypeface(brixSansRegular);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        // Transparent scrim, so content behind the open drawer is not darkened.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        final LinearLayout contentFrame = (LinearLayout) findViewById(R.id.content_frame);
        final LinearLayout leftDrawerContentList = (LinearLayout) findViewById(R.id.left_drawer_content);
        drawerLayout.setDrawerListener(new MenuDrawerListener(this, contentFrame, leftDrawerContentList));

        final TextView tutorialHeaderTextView = (TextView) findViewById(R.id.text_view_tutorial_header);
        final TextView tutorialTextView = (TextView) findViewById(R.id.text_view_tutorial);
        final ImageView arrowImageView = (ImageView) findViewById(R.id.image_view_arrow);
        goLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.go_left_animation);
        final ImageView tutorialImageView = (ImageView) findViewById(R.id.image_view_tutorial);
        // The listener receives the four tutorial views the animation plays on.
        goLeftAnimation.setAnimationListener(new TutorialAnimationListener(this, tutorialHeaderTextView, tutorialTextView, tutorialImageView, arrowImageView));

        Utils.initMainScreen(MainActivity.this);


        TextView ordersTitle = (TextView) findViewById(R.id.text_view_settings_orders);
        ordersTitle.setOnLongClickListener(new ActivityLongClickListener(MainActivity.this));

        LinearLayout adminLayoutBkg = (LinearLayout) findViewById(R.id.layout_admin);

        // The admin row is shown only on tablets, as judged by Utils.isTablet.
        if (Utils.isTablet(MainActivity.this)) {
            adminLayoutBkg.setVisibility(View.VISIBLE);
        } else {
            adminLayoutBkg.setVisibility(View.GONE);
        }

        LinearLayout myAccountLayoutBkg = (LinearLayout) findViewById(R.id.layout_my_account);
        // The Orders title and the My Account row each get their own long-press listener.
        myAccountLayoutBkg.setOnLongClickListener(new LongClickFlagListener(MainActivity.this));

        ordersSettingsView = (TextView) findViewById(R.id.text_view_settings_orders);
        accountSettingsView = (TextView) findViewById(R.id.text_view_settings_account);
        settingsView = (TextView) findViewById(R.id.text_view_settings_settings);
        ordersSettingsView.setTypeface(brixSansRegular);
        accountSettingsView.setTypeface(brixSansRegular);
        settingsView.setTypeface(brixSansRegular);


        myOrdersButton = (Button) findViewById(R.id.button_my_orders);
        testOrderButton = (Button) findViewById(R.id.button_test);
        clearOrdersButton = (Button) findViewById(R.id.button_clear_orders);
        myAccountButton = (Button) findViewById(R.id.button_my_account);
        supportButton = (Button) findViewById(R.id.button_support_contact);
        feedbackButton = (Button) findViewById(R.id.button_feedback);
        adminButton = (Button) findViewById(R.id.button_admin);
        termsButton = (Button) findViewById(R.id.button_terms);
        aboutButton = (Button) findViewById(R.id.button_about);

        myOrdersButton.setTypeface(brixSansRegular);
        testOrderButton.setTypeface(brixSansRegular);
        clearOrdersButton.setTypeface(brixSansRegular);
        myAccountButton.setTypeface(brixSansRegular);
        supportButton.setTypeface(brixSansRegular);
        adminButton.setTypeface(brixSansRegular);
        feedbackButton.setTypeface(brixSansRegular);
        termsButton.setTypeface(brixSansRegular);
        aboutButton.setTypeface(brixSansRegular);

        logoutButton = (Button) findViewById(R.id.button_logout);
        // The logout button uses the medium face; the other drawer buttons use the regular one.
        logoutButton.setTypeface(brixSansMedium);
    }


    /**
     * Called when the activity is finished.
     */
    @Override
    protected void onDestroy() {

        // Clears the alive flags before super.onDestroy; onStart sets them true again.
        isCreated = false;
        Utils.setAppAlive(this, false);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the five receivers registered in onResume. Registering and unregistering must
        // stay paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(newEmailReceiver);
        unregisterReceiver(newOrderReceiver);
        unregisterReceiver(orderRefundReceiver);
        unregisterReceiver(testOrderMissedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogStore.addLog(this, "MainScreen - Opened by USER");

        // Receivers are live only between onResume and onPause, so broadcasts sent while the
        // screen is paused do not reach them.
        IntentFilter intentFilter = new IntentFilter("com.gloriafood.restaurantApp.RESTAURANT_LOGOUT");
        this.registerReceiver(logoutReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("com.gloriafood.restaurantApp.NEW_EMAIL");
        this.registerReceiver(newEmailReceiver, intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter("com.gloriafood.restaurantApp.NEW_ORDER_ARRIVED");
        this.registerReceiver(newOrderReceiver, intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter("com.gloriafood.restaurantApp.ORDER_REFUND");
        this.registerReceiver(orderRefundReceiver, intentFilter4);
        IntentFilter intentFilter5 = new IntentFilter("com.gloriafood.restaurantApp.TEST_ORDER_MISSED");
        this.registerReceiver(testOrderMissedReceiver, intentFilter5);


        android.content.SharedPreferences loginPrefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        String authToken = loginPrefs.getString("RestaurantLoginToken", "");

        SharedPreferences settings = getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
        // Logs out of the restaurant when auto_logout is set in the multi-process connectivity
        // prefs or no restaurant token is stored. That call finishes this activity.
        if (settings.getBoolean("auto_logout", false) || authToken.contentEquals("")) {
            logOutRestaurant();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh stays off unless the first item is showing with its top edge at 0.
        // Example: scrolled 10 px into the first item gives a top of -10 and disables it. An empty
        // list has no children and is also disabled.
        boolean enable = false;

        if (mainListView != null && mainListView.getChildCount() > 0) {
            boolean firstItemVisible = mainListView.getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = mainListView.getChildAt(0).getTop() == 0;
            enable = firstItemVisible && topOfFirstItemVisible;
        }

        refreshLayout.setEnabled(enable);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void onStart() {
        // Sets the alive flags before super.onStart; onDestroy clears them.
        isCreated = true;
        Utils.setAppAlive(this, true);
        super.onStart();

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted once the screen starts.
        mNotifyMgr.cancelAll();

        android.content.SharedPreferences loginPrefs = this.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor prefsEditor;
        LocalDatabase database;

        // Polls, then reloads the list from the local database, then starts RefreshRunnable on its
        // own thread.
        pollOrders(false);
        // Load the order list
        refreshOrderList();

        new Thread(new RefreshRunnable(MainActivity.this)).start();

        Boolean tutorialIsNew = loginPrefs.getBoolean("FirstTimeUse", true);
        int consecutiveStep = loginPrefs.getInt("FirstTimeStep", -1);
        database = LocalDatabase.getInstance(this);
        prefsEditor = loginPrefs.edit();
        // Step 3 advances to 4 only when exactly one order is stored, it is ACCEPTED and the
        // header still shows the step-3 text. A missing order is only logged.
        if (tutorialIsNew && consecutiveStep == 3) {
            if (database.getOrderCount() == 1) {

                // With a count of 1, index 0 is the only stored order.
                Order order = database.getOrder((database.getOrderId(0)));
                if (order == null) {
                    Log.i(screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
                }
                if (order != null && order.getStatus() == OrderStatus.ACCEPTED) {
                    Button tutorialButton = (Button) findViewById(R.id.button_tutorial);
                    ImageView arrowImageView = (ImageView) findViewById(R.id.image_view_arrow);
                    TextView tutorialHeader = (TextView) findViewById(R.id.text_view_tutorial_header);
                    ImageView tutorialImageView = (ImageView) findViewById(R.id.image_view_tutorial);
                    Typeface brixSansMedium = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
                    tutorialButton.setTypeface(brixSansMedium);
                    // Compares the header's current text with the step-3 string, so a header
                    // already showing step 4 is not changed again.
                    if (tutorialHeader.getText().toString().contentEquals(getResources().getString(R.string.tutorial_3))) {
                        tutorialHeader.setText(getResources().getString(R.string.tutorial_4));

                        tutorialButton.setVisibility(View.VISIBLE);
                        tutorialButton.setVisibility(View.VISIBLE);
                        tutorialButton.setText(R.string.tutorial_finish);
                        arrowImageView.setVisibility(View.INVISIBLE);

                        // Saved with FirstTimeUse still true. The finish button then calls
                        // updateTutorial(true, 0), which reaches the final branch.
                        prefsEditor.putInt("FirstTimeStep", 4).commit();
                        Log.i(screenName, "FTU: show Step 4");
                    }
                }
            }
        } else {
            // On a later start still at step 4, TestOrderMissed is set, so updateTutorial(false,
            // 4) reaches its final branch and ends the tutorial without the button.
            if (tutorialIsNew && consecutiveStep == 4) {
                loginPrefs.edit().putInt("FirstTimeStep", 4).commit();
                loginPrefs.edit().putBoolean("TestOrderMissed", true).commit();
                updateTutorial(false, 4);

            }
        }

    }

    @Override
    protected void onStop() {
        // Only delegates; the receivers are removed in onPause, not here.
        super.onStop();
    }
}
