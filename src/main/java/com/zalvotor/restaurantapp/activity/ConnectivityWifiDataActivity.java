/*
 * Shows a connectivity screen built around a wifi image and a data image, and both the on-screen
 * back button and the hardware back key return to MainActivity. onCreate applies the fonts and
 * clears the connectivity notification. Each onResume creates a fresh Timer that runs
 * WifiImageResizeTask 500 ms later with both image views. onPause cancels that Timer, which relies
 * on onResume having run first so the field is set.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cake.order.merchant.R;

import java.util.Timer;

public class ConnectivityWifiDataActivity extends Activity {

    String screenName = "";
    /**
     * Null until the first onResume; onPause cancels whichever Timer the latest onResume created,
     * which drops the pending task if it has not yet run.
     */
    private Timer timer = null;

    /**
     * Starting MainActivity and then finishing means this screen never stays on the back stack
     * under it; onBackPressed does exactly the same.
     */
    public void back_OnClick(View view) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "Connectivity wifi data screen";
        setContentView(R.layout.activity_connectivity_wifi_data);

        // Fonts initialization
        Typeface condensedFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
        Typeface brixSansRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");

        // Bind fonts to text views
        ((TextView) findViewById(R.id.text_view_connectivity_wifi_data_title)).setTypeface(condensedFont);
        ((TextView) findViewById(R.id.text_view_conn_title)).setTypeface(brixSansRegular);
        ((TextView) findViewById(R.id.text_view_conn_details)).setTypeface(brixSansRegular);
        ((TextView) findViewById(R.id.text_view_conn_or)).setTypeface(brixSansRegular);

        // Cancelling by the id the notification was posted under removes it once the screen opens;
        // cancelling an id that is not showing has no effect.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final int SHOW_CONNECTIVITY_NOTIFICATION_ID = 5;
        nm.cancel(SHOW_CONNECTIVITY_NOTIFICATION_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Image views handed to the delayed timer task
        final ImageView wifiImage = (ImageView) findViewById(R.id.image_view_conn_wifi);
        final ImageView dataImage = (ImageView) findViewById(R.id.image_view_conn_data);

        // A new Timer is created on every resume, so the animation task runs 500 ms after each
        // return to the screen, not only the first time. onPause cancels it.
        timer=new Timer();
        timer.schedule(new WifiImageResizeTask(this, wifiImage, dataImage), 500);

        // When the launching intent carries a "data" extra, only the data option is left: the "or"
        // separator and the wifi image are hidden, though the timer task still receives the hidden
        // wifi image.
        if (getIntent().hasExtra("data")) {
            ((TextView) findViewById(R.id.text_view_conn_or)).setVisibility(View.GONE);
            wifiImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.cancel();
    }

}
