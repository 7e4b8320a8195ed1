/*
 * Shows a static connectivity help screen. It applies fonts to its texts, fills the e-mail line
 * from the help address resource, and hides that line for white label users. The back button
 * finishes the screen with a slide-to-right animation.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cake.order.merchant.R;

public class ConnectivityAdvisorActivity extends Activity {

	String screenName = "";
	
	public void back_OnClick(View view) {
		
		Log.i(screenName, "press Back");
		// Add a slide to right animation.
		this.finish();
		this.overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		screenName = "Connectivity Adviser screen";
		setContentView(R.layout.activity_connectivity_advisor);
		
		Typeface tfDuplicateSlab = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
		Typeface tfBrixSansMedium = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
		Typeface tfBrixSansRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
		
		TextView textViewTitle = (TextView)findViewById(R.id.text_view_connectivity_advisor_title);
		textViewTitle.setTypeface(tfDuplicateSlab);
		
		TextView textViewEmailUs = (TextView)findViewById(R.id.text_view_connectivity_email_us);
		textViewEmailUs.setTypeface(tfBrixSansRegular);
		textViewEmailUs.setText(this.getString(R.string.connectivity_email_us_at_dynamic, 
				this.getString(R.string.help_email_address)));
		
		TextView textViewMakeSure = (TextView)findViewById(R.id.text_view_connectivity_advisor_make_sure);
		textViewMakeSure.setTypeface(tfBrixSansMedium);
		
		TextView tvConnectivityAdvisorWifi = (TextView)findViewById(R.id.text_view_connectivity_advisor_wifi);
		tvConnectivityAdvisorWifi.setTypeface(tfBrixSansRegular);
		
		TextView textViewConnectivityAdvisorBattery = (TextView)findViewById(R.id.text_view_connectivity_advisor_battery);
		textViewConnectivityAdvisorBattery.setTypeface(tfBrixSansRegular);
		
		TextView textViewConnectivityAdvisorNetwork = (TextView)findViewById(R.id.text_view_connectivity_advisor_net);
		textViewConnectivityAdvisorNetwork.setTypeface(tfBrixSansRegular);
		
		TextView textViewConnectivityAdvisorKiller = (TextView)findViewById(R.id.text_view_connectivity_advisor_killer);
		textViewConnectivityAdvisorKiller.setTypeface(tfBrixSansRegular);		
		
		// Hide the e-mail hint for white label users.
		SharedPreferences loginPreferences = this.getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
		// The flag key is built from the stored user id, which is -1 when absent. A missing flag
		// counts as white label, so the e-mail line is hidden unless the flag is stored as false.
		int currentUserId = loginPreferences.getInt("user_id", -1);
		Boolean whiteLabel = loginPreferences.getBoolean(currentUserId + "_is_white_label", true);
		if(whiteLabel) {
			// INVISIBLE keeps the line's space in the layout, unlike GONE.
			textViewEmailUs.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
    }
	
	@Override
    public void onPause() {
		super.onPause();
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
