/*
 * Feedback screen that opens the user's email app with a prefilled report. feedback_onClick picks
 * the recipient address from the login preferences, writes a body header with app version, Android
 * version and device info from Utils.buildDeviceInfo, and sends an ACTION_SEND intent.
 * back_OnClick leaves with a slide-to-right animation, first opening MainActivity when this is the
 * only activity in the task. onCreate only sets the layout and fonts, and screenName tags the log
 * lines.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.notify.Utils;

public class FeedbackActivity extends BaseActivity {

    /**
     * Relaunching MainActivity when this activity is the task root keeps back from closing the
     * app; the transition is overridden again after finish so the exit uses the same slide.
     */
    public void back_OnClick(View view) {
        Log.i(screenName, "press Back");
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    public void feedback_onClick(View view) {
        Log.i(screenName, "press SendFeedback");
        String msg = "",
                feedbackEmail = "";
        SharedPreferences preferences = getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        int user_id = preferences.getInt("user_id", -1);
        // The flag is stored per user under "<user_id>_is_white_label"; with no saved user_id the
        // key becomes "-1_is_white_label", and a missing flag counts as white label, so the
        // white-label address is the default.
        boolean whiteLabel = preferences.getBoolean(user_id + "_is_white_label", true);
        if (whiteLabel) {
            feedbackEmail = getResources().getString(R.string.feedback_white_label_email_address);
        } else {
            feedbackEmail = getResources().getString(R.string.feedback_email_address);
        }

        try {
            // getPackageInfo is the only call here that can throw, and it runs before anything is
            // appended, so on NameNotFoundException the body is sent empty rather than half
            // filled.
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            msg += "App version: ";
            msg += appVersion + "\n";
            msg += "Android version: ";
            msg += Build.VERSION.RELEASE + "\n";
            msg += "Device info: " + Utils.buildDeviceInfo(this) + "\n\n";
            msg += "Your message: \n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Prepare the email intent
        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for apps that handle email messages; when none is installed
        // startActivity throws ActivityNotFoundException and a short toast is shown instead.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback (Tavola Kitchen on Android)");
        email.putExtra(Intent.EXTRA_TEXT, msg);

        try {
            startActivity(email);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(FeedbackActivity.this,
                    "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Feedback screen";
        setContentView(R.layout.activity_feedback);

        // Fonts initialization
        Typeface duplicateSlabFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
        Typeface brixSansLightFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansLight.ttf");
        Typeface brixSansMediumFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansMedium.ttf");

        // Bind fonts to text views
        TextView titleTextView = (TextView) findViewById(R.id.text_view_feedback_title);
        titleTextView.setTypeface(duplicateSlabFont);

        TextView noteTextView = (TextView) findViewById(R.id.text_view_feedback_note);
        noteTextView.setTypeface(brixSansLightFont);

        ((Button) findViewById(R.id.button_feedback)).setTypeface(brixSansMediumFont);
    }

    /**
     * Both lifecycle overrides only delegate to BaseActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
