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
        selectedText = "MyAccount screen";
        setContentView(R.layout.activity_my_account);
    }

    @Override
    protected void onStart() {
        super.onStart();

        TextView account_details_text_view_1 =
                (TextView) findViewById(R.id.text_view_my_account_name);
        LinearLayout custom_customer_info =
                (LinearLayout) findViewById(R.id.layout_my_account_name);
        TextView account_details_text_view_2 =
                (TextView) findViewById(R.id.text_view_my_account_address);
        LinearLayout custom_customer_address =
                (LinearLayout) findViewById(R.id.layout_my_account_address);
        TextView account_details_text_view_3 =
                (TextView) findViewById(R.id.text_view_my_account_phone);
        LinearLayout custom_customer_phone =
                (LinearLayout) findViewById(R.id.layout_my_account_phone);
        TextView label_infos =
                (TextView) findViewById(R.id.text_view_my_account_note);
        label_infos.setText(R.string.my_account_how_to_modify);
        TextView label_personal =
                (TextView) findViewById(R.id.text_view_my_account_title);
        TextView account_details_label_1 =
                (TextView) findViewById(R.id.text_view_my_account_name_title);
        TextView account_details_label_3 =
                (TextView) findViewById(R.id.text_view_my_account_phone_title);
        TextView account_details_label_2 =
                (TextView) findViewById(R.id.text_view_my_account_address_title);

        // Fonts initialization
        Typeface condensedFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
        Typeface robotoCondensedFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansRegular.ttf");
        Typeface robotoLightFont = Typeface.createFromAsset(getAssets(),
                "fonts/BrixSansLight.ttf");

        // Bind fonts to text views
        label_personal.setTypeface(condensedFont);
        account_details_label_1.setTypeface(robotoCondensedFont);
        account_details_text_view_1.setTypeface(robotoCondensedFont);
        account_details_label_3.setTypeface(robotoCondensedFont);
        account_details_text_view_3.setTypeface(robotoCondensedFont);
        account_details_label_2.setTypeface(robotoCondensedFont);
        account_details_text_view_2.setTypeface(robotoCondensedFont);
        label_infos.setTypeface(robotoLightFont);

        SharedPreferences myAccountPrefs =
                getSharedPreferences("MyAccountPrefs", MODE_PRIVATE);
        // Each row is shown only when its key exists in MyAccountPrefs. Otherwise the whole row,
        // label included, is hidden.
        if (myAccountPrefs.contains("my_account_name")) {
            custom_customer_info.setVisibility(View.VISIBLE);
            // Because contains() passed, the fallback text only shows if the key holds no string
            // value.
            account_details_text_view_1.setText(myAccountPrefs.getString("my_account_name",
                    "No name yet"));
        } else custom_customer_info.setVisibility(View.GONE);

        if (myAccountPrefs.contains("my_account_address")) {
            custom_customer_address.setVisibility(View.VISIBLE);
            account_details_text_view_2.setText(myAccountPrefs.getString("my_account_address",
                    "No address yet"));
        } else custom_customer_address.setVisibility(View.GONE);

        if (myAccountPrefs.contains("my_account_phone")) {
            custom_customer_phone.setVisibility(View.VISIBLE);
            String phone = myAccountPrefs.getString("my_account_phone", "No phone yet");
            phone = phone.replace(" ", "").replace('|', '\n');
            account_details_text_view_3.setText(phone);
        } else custom_customer_phone.setVisibility(View.GONE);
    }

}
