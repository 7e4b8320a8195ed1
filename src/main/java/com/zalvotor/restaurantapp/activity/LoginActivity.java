/*
 * Login screen that checks Google Play services, starts push registration, and skips straight to
 * MainActivity or RestaurantListActivity when a saved token already exists. Tapping the login
 * button hides the keyboard, checks the network and the Play services status stored by
 * checkPlayServices, then attemptLogin validates the form and runs LoginRunnable on a background
 * thread. The helpers that post work with runOnUiThread, such as showErrorText, showDialogOnUi,
 * resetLoginState and startActivityOnUi, can be called from that thread. The login button is made
 * unclickable while an attempt is in progress and made clickable again by the error paths and
 * onResume.
 */
package com.zalvotor.restaurantapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cake.order.merchant.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalvotor.restaurantapp.ConfirmRetryDialog;
import com.zalvotor.restaurantapp.GCMRegistrationIntentService;
import com.zalvotor.restaurantapp.notify.IntercomHelper;
import com.zalvotor.restaurantapp.notify.Utils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {

    protected String screenName = "";

    private EditText emailView;
    private EditText passwordView;
    private Button loginButton;
    LinearLayout progressLayout;
    String errorTitle, errorMessage;

    String email, password;
    String unusedText;
    int unusedCountA;
    int unusedCountB;

    private SharedPreferences preferences;

    /**
     * Overwritten by checkPlayServices at the start of onCreate before anything reads it; onCreate
     * and log_in_button_onClick compare it with ConnectionResult.SUCCESS.
     */
    private int playServicesStatus = 1;
    /**
     * Request code passed with the Play services error dialog shown from the login button;
     * checkPlayServices uses its own code 9000.
     */
    final int playServicesRequestCode = 1;

    public LoginActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Login screen";
        // The registration service is started only when Play services are available.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
        }

        // Tokens are read after checkPlayServices has stored the status, and neither redirect
        // happens without Play services. A restaurant token takes priority: with both tokens set
        // MainActivity opens, and with only the login token RestaurantListActivity opens.
        preferences = getSharedPreferences("LoginSharedPreferences", Context.MODE_MULTI_PROCESS);
        String Restaurant_token = preferences.getString("RestaurantLoginToken", "");
        String Login_token = preferences.getString("LoginToken", "");
        if (playServicesStatus == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (!TextUtils.isEmpty(Restaurant_token)) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                // finish() does not return, so the rest of onCreate still inflates the layout
                // before the activity closes.
                finish();
            } else if (!TextUtils.isEmpty(Login_token)) {
                startActivity(new Intent(getApplicationContext(), RestaurantListActivity.class));
                finish();
            }
        }

        // Setup views
        setContentView(R.layout.activity_login);

        // Get input views ---------------
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);

        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.log_in_button);

        // Fonts initialization
        Typeface BrixSansMedium =
                Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
        Typeface BrixSansRegular =
                Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");

        // Bind fonts to text views
        emailView.setTypeface(BrixSansRegular);
        passwordView.setTypeface(BrixSansRegular);

        loginButton.setTypeface(BrixSansMedium);

        // After an automatic logout, show the notice once and clear the flag
        SharedPreferences prf = getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
        // commit() writes the cleared flag synchronously before the dialog opens, so the notice
        // appears only once per automatic logout even if the screen is recreated.
        if (prf.getBoolean("auto_logout", false)) {
            prf.edit().putBoolean("auto_logout", false).commit();
            showAutoLogoutDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences = getSharedPreferences("LoginSharedPreferences", Context.MODE_MULTI_PROCESS);
        // Prefills the last email saved under user_email, then makes the login button clickable
        // again, since log_in_button_onClick disables it during an attempt.
        if (preferences.contains("user_email")) {
            String userEmail = preferences.getString("user_email", "");
            emailView.setText(userEmail);
        }
        Button b = (Button) findViewById(R.id.log_in_button);
        b.setClickable(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showLoginError(final String buttonText) {
        // Posted to the UI thread so it can be called from the background login thread as well as
        // from attemptLogin.
        runOnUiThread(new ShowLoginErrorRunnable(this, buttonText));
    }

    /**
     * Identifies the user with Intercom, then passes the push token saved under register_id to
     * IntercomHelper, or "" when none is saved; the token step is skipped while preferences is
     * still null, which holds only before onCreate assigns it.
     */
    final void registerUser(String userId, String email) {
        // Identify user in intercom
        Registration user = new Registration().withUserId(userId).withEmail(email);
        Intercom.client().registerIdentifiedUser(user);
        String pushToken = "";
        if (preferences != null) {
            pushToken = preferences.getString("register_id", "");
            IntercomHelper.setupIntercom(pushToken);
        }
    }

    /**
     * Makes the login button clickable so the user can try again after the dialog. An empty
     * buttonText means a one-button dialog with no retry label: handleNoInternet passes "" while
     * showAutoLogoutDialog passes the OK label.
     */
    final void showErrorDialog(String errorTitle, String errorMessage, String buttonText) {
        Button loginButton = (Button) findViewById(R.id.log_in_button);
        loginButton.setClickable(true);

        boolean singleButton = false;
        if (buttonText.contentEquals("")) {
            singleButton = true;
        }
        ConfirmRetryDialog confirmRetryDialog =
                new ConfirmRetryDialog(this, false, false);
        confirmRetryDialog.setTitleText(errorTitle);
        confirmRetryDialog.setContentText(errorMessage);
        if (!singleButton) {
            confirmRetryDialog.setRetryText(buttonText);
        }
        confirmRetryDialog.show();
    }

    final void showErrorText(final String text) {
        runOnUiThread(new ShowErrorTextRunnable(this, text));
    }

    final void showDialogOnUi(final String title, final String message, final String buttonText) {
        runOnUiThread(new ShowDialogRunnable(this, title, message, buttonText));
    }

    /**
     * Counts the device as online only when an active network exists and reports itself connected,
     * so a network that is still connecting returns false.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager c =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = c.getActiveNetworkInfo();
        return ((n != null) && (n.isConnected()));
    }

    final void resetLoginState() {
        runOnUiThread(new ResetLoginStateRunnable(this));
    }

    final void handleNoInternet() {
        Button loginButton = (Button) findViewById(R.id.log_in_button);
        loginButton.setClickable(true);
        String errorTitle = getString(R.string.error_no_internet_title);
        String errorMessage = getString(R.string.error_no_internet_message);
        showErrorDialog(errorTitle, errorMessage, "");
    }

    /**
     * Stores the availability code in playServicesStatus and returns true only on SUCCESS. A
     * user-resolvable problem shows Google's error dialog with request code 9000, while any other
     * failure logs and finishes the activity; both return false, so onCreate skips the push
     * registration service.
     */
    private boolean checkPlayServices() {
        boolean hasPlayServices = true; //Assume play services are installed.

        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        playServicesStatus = apiAvailability.isGooglePlayServicesAvailable(this);
        if (playServicesStatus != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(playServicesStatus)) {
                int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
                apiAvailability
                        .getErrorDialog(this, playServicesStatus, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(screenName, "This device is not supported.");
                finish();
            }
            hasPlayServices = false;
        }
        return hasPlayServices;
    }

    /**
     * Attempts to sign in the account specified by the login form. If there are form
     * errors (invalid email, missing fields, etc.), the errors are presented and no actual login
     * attempt is made.
     */
    @SuppressLint("NewApi")
    public void attemptLogin() {
        // Reset errors.
        emailView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        email = emailView.getText().toString();
        password = passwordView.getText().toString();

        // cancel, focusView, errorTitle and errorMessage are overwritten by each failing check in
        // turn, and the email checks run after the password checks, so the email error wins when
        // both fields are bad: email "" with password "ab" focuses the email field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            errorTitle = getString(R.string.error_invalid_password_title);
            errorMessage = getString(R.string.error_invalid_password_message);
            focusView = passwordView;
            cancel = true;
        } else if (password.length() < 4) {
            // Passwords shorter than 4 characters fail with the same message as an empty one, so
            // "abc" is rejected while "abcd" passes.
            errorTitle = getString(R.string.error_invalid_password_title);
            errorMessage = getString(R.string.error_invalid_password_message);
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            errorTitle = getString(R.string.error_invalid_email_title);
            errorMessage = getString(R.string.error_invalid_email_message);
            focusView = emailView;
            cancel = true;
        } else if (!email.contains("@")) {
            // The email only has to contain both "@" and "."; their order and position are not
            // checked, so "a.b@c" passes.
            errorTitle = getString(R.string.error_invalid_email_title);
            errorMessage = getString(R.string.error_invalid_email_message);
            focusView = emailView;
            cancel = true;
        } else if (!email.contains(".")) {
            errorTitle = getString(R.string.error_invalid_email_title);
            errorMessage = getString(R.string.error_invalid_email_message);
            focusView = emailView;
            cancel = true;
        }

        if (!cancel) {
            // Check for 'testing' keyword
            if (email.endsWith(".test")) {
                email = email.substring(0, email.length() - 5);
                preferences.edit().putBoolean("is_testing_version", true).commit();
            } else {
                preferences.edit().putBoolean("is_testing_version", false).commit();
            }
            // login task
            loginTask = new LoginRunnable(this);
            // Each valid attempt runs a new LoginRunnable on its own thread, keeping network work
            // off the UI thread; that thread has to reach views through the runOnUiThread helpers.
            new Thread(loginTask).start();
        } else {
            // On a validation failure the field with the last recorded error takes focus;
            // showLoginError and resetLoginState both post to the UI thread, so they run after
            // this method returns.
            focusView.requestFocus();
            showLoginError("");
            resetLoginState();
        }
    }

    /**
     * Holds the most recent LoginRunnable and is replaced on each valid attempt.
     */
    private Runnable loginTask = null;

    public void startActivityOnUi(final Class activityClass) {
        // Lets the background login code switch screens, since starting the activity is posted to
        // the UI thread.
        runOnUiThread(new StartActivityRunnable(this, activityClass));
    }

    public void showAutoLogoutDialog() {
        String title = getString(R.string.auto_logout_title);
        String message = getString(R.string.auto_logout_message);
        // The auto-logout message is a format string whose placeholder is filled with the email
        // from Utils.getAutoLogoutEmail.
        message = String.format(message, Utils.getAutoLogoutEmail(this));
        String buttonText = getString(R.string.login_dialog_ok);

        showErrorDialog(title, message, buttonText);
    }

    public void log_in_button_onClick(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any checks, so it closes even when the attempt stops
        // early.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (isNetworkAvailable()) {
            Button loginButton = (Button) findViewById(R.id.log_in_button);
            // Made unclickable to block repeated taps during an attempt; the Play services branch
            // below, the error dialogs and onResume make it clickable again.
            loginButton.setClickable(false);

            // Check google services
            if (playServicesStatus == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                // Everything is fine.  Attempt to login user.
                progressLayout.setVisibility(View.VISIBLE);
                attemptLogin();
            } else {
                // With Play services unavailable the login is not attempted:
                // GooglePlayServicesUtil shows its error dialog with playServicesRequestCode and
                // the button is released at once.
                GooglePlayServicesUtil.getErrorDialog(
                        playServicesStatus, this, playServicesRequestCode)
                        .show();
                loginButton.setClickable(true);
            }
        } else {
            // No internet: tell the user
            handleNoInternet();
        }
    }
}
