/*
 * Shows whether the app is reachable for orders, reading the connection flag, last success time
 * and time until opening from shared preferences and Utils. refreshConnectivityView runs on every
 * resume and picks one of three states: closed when the restaurant opens later, otherwise
 * connected or disconnected. Three receivers are registered in onResume and removed in onPause.
 * The main button and the back handling route the user by the connection flag and the stored login
 * tokens.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.Date;

public class ConnectivityActivity extends Activity {
	
	// The receiver that receives connection update events.
	private BroadcastReceiver connectivityReceiver = new ConnectivityViewRefreshReceiver(this);
	/**
	 * Separate receiver instances, so each can be registered with its own filter and unregistered
	 * on its own in onPause.
	 */
	private BroadcastReceiver newOrderReceiver = new ConnectivityRedirectReceiver(this);
	private BroadcastReceiver orderRefundReceiver = new ConnectivityRedirectReceiver(this);

	// A flag to control if the application is connected to the push notifications channel.
	Boolean isConnected = false;
	String screenName = "";
	
	
	
	// Updates the view when this Activity is brought into the foreground.
	public void refreshConnectivityView(){
		// The current time is read first so it can serve as the default last-success time below.
		Long currentTimestamp = new Date().getTime();
		
		// MODE_MULTI_PROCESS makes these preferences re-read values written by another process. A
		// missing flag counts as connected, and a missing last-success time defaults to now, so
		// the elapsed text then covers no time.
		SharedPreferences prefs = getSharedPreferences("ConnectivityFileName", Context.MODE_MULTI_PROCESS);
    	isConnected = prefs.getBoolean("is_connected", true);
    	
    	// Get the time elapsed since the last successful connection to show in the status details.
    	Long lastSuccessfulConnectionTimestamp = prefs.getLong("last_successfull_connection", currentTimestamp);
		String strLastSuccessfullConnection = Utils.getElapsedTimeText(this, lastSuccessfulConnectionTimestamp);
		
		// Get the views.
		
		TextView textViewTitle = (TextView)findViewById(R.id.text_view_connectivity_details_title);
		ImageView imageViewStatus = (ImageView)findViewById(R.id.image_view_connectivity_title);
		TextView textViewStatus = (TextView)findViewById(R.id.text_view_connectivity_title);
		TextView textViewLastSuccess = (TextView)findViewById(R.id.text_view_connectivity_last_success);
		LinearLayout linearLayoutNote1 = (LinearLayout)findViewById(R.id.layout_connectivity_note1);
		LinearLayout linearLayoutNote2 = (LinearLayout)findViewById(R.id.layout_connectivity_note2);
		LinearLayout linearLayoutNote3 = (LinearLayout)findViewById(R.id.layout_connectivity_note3);
		TextView textViewNote1 = (TextView)findViewById(R.id.text_view_connectivity_note1);
		TextView textViewNote2 = (TextView)findViewById(R.id.text_view_connectivity_note2);
		TextView textViewNote3 = (TextView)findViewById(R.id.text_view_connectivity_note3);
		ImageView imageViewNote1 = (ImageView)findViewById(R.id.image_view_connectivity_note1);
		ImageView imageViewNote2 = (ImageView)findViewById(R.id.image_view_connectivity_note2);
		ImageView imageViewNote3 = (ImageView)findViewById(R.id.image_view_connectivity_note3);
		Button buttonLearnMore = (Button)findViewById(R.id.button_learn_more);
		
		// Set the fonts.
		
		Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
		Typeface mainTextFont = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
		Typeface boldTextFont = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
		
		textViewTitle.setTypeface(titleFont);
		textViewStatus.setTypeface(mainTextFont);
		textViewLastSuccess.setTypeface(mainTextFont);
		textViewNote1.setTypeface(mainTextFont);
		textViewNote2.setTypeface(mainTextFont);
		textViewNote3.setTypeface(mainTextFont);
		buttonLearnMore.setTypeface(boldTextFont);
		
		LinearLayout actionBarLowCoverLayout = (LinearLayout) findViewById(R.id.connectivity_action_bar_low_layout);
		LinearLayout layoutConnectivityActionBack = (LinearLayout) findViewById(R.id.layout_connectivity_action_back);
		LinearLayout linearLayoutStatus = (LinearLayout)findViewById(R.id.layout_connectivity_status);
		
		// The closed state takes precedence over both connection states whenever the time to open
		// is positive.
		long timeToOpen = Utils.getTimeToOpen(this);
		if(timeToOpen > 0) {
			
			// Show the closed hours message.
			linearLayoutNote1.setVisibility(View.VISIBLE);
			linearLayoutNote2.setVisibility(View.VISIBLE);
			linearLayoutNote3.setVisibility(View.VISIBLE);
			textViewLastSuccess.setVisibility(View.VISIBLE);
			
			String closedDetails = this.getResources().getString(R.string.connectivity_details_closed_note1);
			String timeToOpenText = "";
			// Minutes are floored. 90,000 ms shows 1 minute, 150,000 ms shows 2 minutes, and
			// 5,400,000 ms shows 1 hour(s) and 30 minutes. Only Long.MAX_VALUE reaches the
			// unavailable text.
			if(timeToOpen < (60 * 1000 * 2)) {
				timeToOpenText = "1 minute";
			}
			else if(timeToOpen < (60 * 60 * 1000)) {
				timeToOpenText = timeToOpen / (60 * 1000) + " minutes";
			}
			else if(timeToOpen < Long.MAX_VALUE) {
				timeToOpenText = timeToOpen / (60 * 60 * 1000) + " hour(s) and " + ((timeToOpen % (60 * 60 * 1000)) / (60 * 1000)) + " minutes";
			}
			else {
				timeToOpenText = "... data temporary unavailable";		
			}
			// Every occurrence of "57" in the resource text is replaced with the computed
			// duration; the connected and disconnected branches do the same with the elapsed time.
			closedDetails = closedDetails.replace("57", timeToOpenText);
			
			imageViewStatus.setBackgroundResource(R.drawable.connectivity_open_hours_124);
			textViewStatus.setText(R.string.connectivity_status_closed);
			textViewLastSuccess.setText(R.string.connectivity_details_closed_note);
			imageViewNote1.setBackgroundResource(R.drawable.closed_black);
			textViewNote1.setText(closedDetails);				
			imageViewNote2.setBackgroundResource(R.drawable.admin_black);
			textViewNote2.setText(this.getString(R.string.connectivity_details_closed_note2));
			imageViewNote3.setBackgroundResource(R.drawable.connection_black);
			textViewNote3.setText(this.getString(R.string.connectivity_details_closed_note3));
			buttonLearnMore.setText(R.string.connectivity_learn_more);
			// The closed state hides the lower action bar cover and shows the back action on an
			// orange band.
			actionBarLowCoverLayout.setVisibility(View.GONE);
			layoutConnectivityActionBack.setVisibility(View.VISIBLE);
			linearLayoutStatus.setBackgroundResource(R.color.warning_color_orange);
		}
		else {		
			actionBarLowCoverLayout.setVisibility(View.VISIBLE);
			// Connected: one note, the last-success line with " ago." appended, the my-orders
			// button label, no back action and a green status band.
			if(isConnected) {
				linearLayoutNote1.setVisibility(View.VISIBLE);
				linearLayoutNote2.setVisibility(View.GONE);
				linearLayoutNote3.setVisibility(View.GONE);
				textViewLastSuccess.setVisibility(View.VISIBLE);
				
				String yesDetails = this.getResources().getString(R.string.connectivity_details_yes);		
				yesDetails = yesDetails.replace("57", strLastSuccessfullConnection);
				imageViewStatus.setBackgroundResource(R.drawable.connectivity_yes_124);
	        	textViewStatus.setText(R.string.connectivity_status_yes);
	        	textViewLastSuccess.setText(yesDetails + " ago.");
				imageViewNote1.setBackgroundResource(R.drawable.battery_black);
				textViewNote1.setText(R.string.connectivity_note_yes);
				buttonLearnMore.setText(R.string.connectivity_my_orders);
				layoutConnectivityActionBack.setVisibility(View.GONE);
				linearLayoutStatus.setBackgroundResource(R.color.success_color_green);
				
			}
			else {
				// Disconnected: the elapsed time goes into the status title instead of the
				// last-success line, two notes are shown, and the back action is visible on a red
				// band.
				linearLayoutNote1.setVisibility(View.VISIBLE);
				linearLayoutNote2.setVisibility(View.VISIBLE);
				linearLayoutNote3.setVisibility(View.GONE);
				textViewLastSuccess.setVisibility(View.GONE);
				
				String noStatus = this.getResources().getString(R.string.connectivity_status_no);		
				noStatus = noStatus.replace("57", strLastSuccessfullConnection);
				imageViewStatus.setBackgroundResource(R.drawable.connectivity_no_124);
	        	textViewStatus.setText(noStatus);
	        	linearLayoutNote3.setVisibility(View.GONE);

				imageViewNote1.setBackgroundResource(R.drawable.wifi_black);
				textViewNote1.setText(R.string.connectivity_details_no);	
				imageViewNote2.setBackgroundResource(R.drawable.timer_black);
				textViewNote2.setText(R.string.connectivity_note_no);
				buttonLearnMore.setText(R.string.connectivity_learn_more);
				layoutConnectivityActionBack.setVisibility(View.VISIBLE);
				linearLayoutStatus.setBackgroundResource(R.color.error_color_red);
			}
		}
	}
	
	/**
	 * Opens MainActivity and finishes this screen, whatever the state.
	 */
	public void back_OnClick(View view) {
		Intent msg = new Intent(this, MainActivity.class);
		this.startActivity(msg);
		finish();
	}
	/**
	 * Routing uses only isConnected, not the opening state. When connected, it sends the user to
	 * login if no user token is stored, else to the restaurant list if no restaurant token is
	 * stored, else to the orders screen, finishing this activity each time. When not connected, it
	 * opens the advisor without finishing, so going back returns here.
	 */
	public void learn_more_onClick(View view) {
		
		if(isConnected) {
        	SharedPreferences loginPreferences = getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
        	String userLoginToken = loginPreferences.getString("LoginToken", "");
        	String restaurantLoginToken = loginPreferences.getString("RestaurantLoginToken", "");
        	// Connected to the push notifications channel.
        	if(userLoginToken.contentEquals("")) {
        		Intent loginIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
    			startActivity(loginIntent);
    			finish();
    			overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
        	}
        	else if(restaurantLoginToken.contentEquals("")) {
        		Intent restaurantListIntent = new Intent(this.getApplicationContext(), RestaurantListActivity.class);
				startActivity(restaurantListIntent);
				finish();
				overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
        	}
        	else {
	        	// Move to the orders screen.
	        	Intent msg = new Intent(this, MainActivity.class);
	    		this.startActivity(msg);  
	    		finish();
	    		overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
        	}
		}
		else {
			// Move to the Connectivity Advisor screen.
        	Intent msg = new Intent(this, ConnectivityAdvisorActivity.class);
    		this.startActivity(msg);  
    		overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		
		// If connection is lost then the only possible action is to go to the orders screen.
		if(isConnected == false) {
			Intent msg = new Intent(this, MainActivity.class);
			this.startActivity(msg);  
			finish();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		screenName = "Connectivity screen";
		setContentView(R.layout.activity_connectivity);
		Log.i("ConnectivityActivity", "onCreate");
		
	}
	
	@Override
    protected void onStart() {
		
		super.onStart();
		Log.i("ConnectivityActivity", "onStart");
    }
	
	@Override
    public void onPause() {
		
		super.onPause();

		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(newOrderReceiver);
		unregisterReceiver(orderRefundReceiver);
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		refreshConnectivityView();
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gloriafood.restaurantApp.CONNECTIVITY_STATUS_UPDATE_UI");
        registerReceiver(connectivityReceiver, intentFilter);
        IntentFilter intentFilterNewOrder = new IntentFilter();
        intentFilterNewOrder.addAction("com.gloriafood.restaurantApp.NEW_ORDER_ARRIVED");
        registerReceiver(newOrderReceiver, intentFilterNewOrder);
        IntentFilter intentFilterOrderRefund = new IntentFilter();
        intentFilterOrderRefund.addAction("com.gloriafood.restaurantApp.ORDER_REFUND");
        registerReceiver(orderRefundReceiver, intentFilterOrderRefund);
        Log.i("ConnectivityActivity", "onResume");
	}
}
