/*
 * Read-only account screen that shows the stored name, address and phone from the MyAccountPrefs
 * preferences, with a note on how to change them. All view lookups, fonts and values are applied
 * in onStart rather than onCreate, so every return to the screen re-reads the preferences and
 * shows changes saved elsewhere. back_OnClick slides out to the right, opening MainActivity first
 * when this is the last activity in its task.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cake.order.merchant.R;

public class MyAccountActivity extends BaseActivity {

    public void back_OnClick(View view) {
        // Without the MainActivity launch, backing out of a task-root screen would leave the app;
        // the animation is set after both the start and the finish.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "MyAccount screen";
        setContentView(R.layout.activity_my_account);
    }

    @Override
    protected void onStart() {
        super.onStart();

        TextView nameTextView =
                (TextView) findViewById(R.id.text_view_my_account_name);
        LinearLayout nameLayout =
                (LinearLayout) findViewById(R.id.layout_my_account_name);
        TextView addressTextView =
                (TextView) findViewById(R.id.text_view_my_account_address);
        LinearLayout addressLayout =
                (LinearLayout) findViewById(R.id.layout_my_account_address);
        TextView phoneTextView =
                (TextView) findViewById(R.id.text_view_my_account_phone);
        LinearLayout phoneLayout =
                (LinearLayout) findViewById(R.id.layout_my_account_phone);
        TextView noteTextView =
                (TextView) findViewById(R.id.text_view_my_account_note);
        // The note comes from a string resource, while the three values below come from
        // preferences.
        noteTextView.setText(R.string.my_account_how_to_modify);
        TextView titleTextView =
                (TextView) findViewById(R.id.text_view_my_account_title);
        TextView nameTitleView =
                (TextView) findViewById(R.id.text_view_my_account_name_title);
        TextView phoneTitleView =
                (TextView) findViewById(R.id.text_view_my_account_phone_title);
        TextView addressTitleView =
                (TextView) findViewById(R.id.text_view_my_account_address_title);

        // Fonts initialization
        Typeface duplicateSlabFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
        Typeface brixSansRegularFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansRegular.ttf");
        Typeface brixSansLightFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansLight.ttf");

        // Bind fonts to text views
        titleTextView.setTypeface(duplicateSlabFont);
        nameTitleView.setTypeface(brixSansRegularFont);
        nameTextView.setTypeface(brixSansRegularFont);
        phoneTitleView.setTypeface(brixSansRegularFont);
        phoneTextView.setTypeface(brixSansRegularFont);
        addressTitleView.setTypeface(brixSansRegularFont);
        addressTextView.setTypeface(brixSansRegularFont);
        noteTextView.setTypeface(brixSansLightFont);

        SharedPreferences myAccountPrefs =
                getSharedPreferences("MyAccountPrefs", MODE_PRIVATE);
        // Each row is shown only when its key exists in MyAccountPrefs and is set to GONE
        // otherwise, so a missing value takes no space and no placeholder row appears.
        if (myAccountPrefs.contains("my_account_name")) {
            nameLayout.setVisibility(View.VISIBLE);
            nameTextView.setText(myAccountPrefs.getString("my_account_name",
                    "No name yet"));
        } else nameLayout.setVisibility(View.GONE);

        if (myAccountPrefs.contains("my_account_address")) {
            addressLayout.setVisibility(View.VISIBLE);
            addressTextView.setText(myAccountPrefs.getString("my_account_address",
                    "No address yet"));
        } else addressLayout.setVisibility(View.GONE);

        if (myAccountPrefs.contains("my_account_phone")) {
            phoneLayout.setVisibility(View.VISIBLE);
            String phone = myAccountPrefs.getString("my_account_phone", "No phone yet");
            // Strips every space and turns each "|" into a line break, so a stored "+40 21 | +40
            // 22" becomes "+4021|+4022" and then shows as "+4021" and "+4022" on two lines.
            phone = phone.replace(" ", "").replace('|', '\n');
            phoneTextView.setText(phone);
        } else phoneLayout.setVisibility(View.GONE);
    }

}
