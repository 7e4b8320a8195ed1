/*
 * Confirms acceptance of one order, loaded from LocalDatabase by the "orderid" intent extra.
 * onCreate picks the layout for an immediate or a scheduled order and builds acceptRunnable from
 * the order read at that moment. accept_confirm_onClick checks the entered minutes and runs that
 * task on a new thread. onAccepted marks the stored order ACCEPTED, stamps its confirmation time,
 * texts a summary from buildOrderSummary to the configured SMS number and closes the screen, while
 * onAcceptFailed re-enables the cancel area and shows a connection error on the UI thread. The
 * order-missed receiver is registered in onResume and unregistered in onPause, so those two must
 * stay paired.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.zalvotor.restaurantapp.model.ItemOption;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderItem;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AcceptActivity extends BaseActivity {
	
	/**
	 * Set from the "orderid" extra in onCreate; every database read in this class uses it.
	 */
	int orderId = -1;
	int confirmTimeout = 15000;
	/**
	 * Built at the end of onCreate and started on a fresh thread for each valid confirm click, so
	 * it stays null until onCreate has run.
	 */
	private Runnable acceptRunnable = null;
	/**
	 * Minutes entered by the user. Each confirm click resets it to -1 and only the immediate-order
	 * path overwrites it, so onAccepted stores -1 as the delivery time of a scheduled order.
	 */
	int deliveryTime = 0;
	// Keeps the EditText for the user to enter the estimated delivery time in minutes.
	EditText deliveryTimeField = null;
	String restaurantLoginToken = "";
	ProgressBar progressBar = null;
	ConfirmRetryDialog loadingDialog = null;
	
	/**
	 * Receives the order-missed action only between onResume and onPause.
	 */
	private BroadcastReceiver orderMissedReceiver = new AcceptReceiver(this);
	
	
	
    /**
     * Builds the dialog on the first call only. Later calls show the same dialog again with the
     * title and text given the first time.
     */
    void showMessage(final String title, final String contentText) {
        if(loadingDialog == null) {
            loadingDialog = new ConfirmRetryDialog(this, true, false);
            loadingDialog.setTitleText(title);
            loadingDialog.setContentText(contentText);
            loadingDialog.setCancelable(true);
            loadingDialog.setRetryListener(new AcceptConfirmCallback(this));
        }
        loadingDialog.show();
    }
	
	
	/**
	 * Builds a plain-text summary with CRLF line ends: header lines, a blank line, client lines, a
	 * blank line, then one block per item. For example, an item with quantity 2, name Soup, price
	 * 4.5 and currency EUR starts with "Item: 2x Soup 4.5 EUR", followed by one line per option,
	 * its instructions if any, and a blank line.
	 */
	public String buildOrderSummary(Order order) {
		
		String orderSummary = "";
		// No time zone is set here, so the accepted time uses the device default. The scheduled
		// date below uses Utils.getRestaurantTimeZone.
		SimpleDateFormat sdfAccepted = new SimpleDateFormat("EEEE MMMM dd , HH:mm");
		String acceptedDate = sdfAccepted.format(order.getConfirmedAt());
		
		String paymentMethod = "";
		// Orders whose type contains "delivery" use the delivery payment; every other type uses
		// the pickup payment.
		if(order.getType().contains("delivery")) {
			paymentMethod = Utils.getPaymentLabel(AcceptActivity.this, order.getDeliveryPayment(), true, order.getStatus());
		}
		else {
			paymentMethod = Utils.getPaymentLabel(this, order.getPickupPayment(), false, order.getStatus());
		}
		
		// An empty label falls back to the literal "Cash".
		if(paymentMethod.isEmpty()) {
			paymentMethod = "Cash";
		}
		
		orderSummary += "Order number: " + order.getId() + "\r\n";
		orderSummary += "Type: " + order.getType() + "\r\n";
		orderSummary += "Payment method: " + paymentMethod + "\r\n";
		orderSummary += "Total price: " + order.getTotalPrice() + " " + order.getCurrency() + "\r\n";
		orderSummary += "Accepted at: " + acceptedDate + "\r\n";
		// A scheduled order prints its fulfil time in the restaurant time zone, prefixed by the
		// accept_reject_order_later text. An immediate one prints the minutes stored on the order.
		if(order.isPostponed()) {
			TimeZone timeZone = Utils.getRestaurantTimeZone(AcceptActivity.this);
			SimpleDateFormat sdfDeliveryDate = new SimpleDateFormat("EEE d MMM - hh:mm a");
			sdfDeliveryDate.setTimeZone(timeZone);
			String strDeliveryDate = sdfDeliveryDate.format(order.getFulfillTime());
			strDeliveryDate = AcceptActivity.this.getResources().getText(R.string.accept_reject_order_later) + strDeliveryDate;	
			orderSummary += "Delivery time: " + strDeliveryDate + "\r\n";
		} else {
			orderSummary += "Delivery time: " + order.getDeliveryTime() + " min\r\n";
		}
		
		orderSummary += "\r\n";
		
		orderSummary += "Name: " + order.getClientName() + "\r\n";
		orderSummary += "Phone: " + order.getClientPhone() + "\r\n";
		orderSummary += "Email: " + order.getClientEmail() + "\r\n";
		// The address and comment lines appear only when their text is not empty.
		if(!order.getClientAddress().contentEquals("")) {
			orderSummary += "Address: " + order.getClientAddress() + "\r\n";
		}
		if(!order.getInstructions().contentEquals("")) {
			orderSummary += "Comment: " + order.getInstructions() + "\r\n";
		}

		orderSummary += "\r\n";
		

		
		for(int j = 0; j < order.getItems().size(); j++) {
			OrderItem orderItem = order.getItems().get(j);
			String orderItemTemp = "";
			orderItemTemp += "Item: " + orderItem.getQuantity() + "x " + orderItem.getName() + " " + orderItem.getPrice() + " " + order.getCurrency() + "\r\n";
			for(int k = 0; k < orderItem.getOptions().size(); k++) {
				ItemOption itemOption = orderItem.getOptions().get(k);
				orderItemTemp += itemOption.getName() + " " + itemOption.getPrice() + " " + order.getCurrency() + "\r\n";
			}
			if(!orderItem.getInstructions().contentEquals("")) {
				orderItemTemp += orderItem.getInstructions() + "\r\n";
			}
			orderItemTemp += "\r\n";
			orderSummary += orderItemTemp;
		}
		
		return orderSummary;
	}
	
	

	/**
	 * Updates and saves the stored order before building the summary, so the SMS shows the
	 * ACCEPTED status, the new delivery time and the current time as the accepted time. If the
	 * order is no longer in the database, nothing is saved or sent and only the method name is
	 * logged.
	 */
	void onAccepted() {
		
		// The cancel area was made unclickable when the accept task started; it is enabled again
		// here.
		LinearLayout linearLayoutCancel = (LinearLayout) findViewById(R.id.layout_cancel);
		linearLayoutCancel.setClickable(true);
			
        LocalDatabase localDatabase = LocalDatabase.getInstance(this);
		Order order = localDatabase.getOrder(orderId);
		if(order != null) {
			order.setStatus(OrderStatus.ACCEPTED);
			order.setDeliveryTime(deliveryTime);
			order.setConfirmedAt(new Date());
			localDatabase.updateOrder(order);
			String orderSummary = buildOrderSummary(order);
			sendSms(orderSummary);
		}
		else {
			Log.i(screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
		}
		// When this screen is the only activity in its task, AcceptRejectActivity is opened first
		// so that finishing does not empty the task.
		if(this.isTaskRoot()) 
		{
			
			Intent i = new Intent(this, AcceptRejectActivity.class);
			startActivity(i);
			// Slide to right.
			overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
		}
		// The dialog is dismissed before finish so it does not outlive this activity's window.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		finish();
		// Slide to right.
		overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);	
		
	}

	@Override
	public void onConnectivityChanged(Boolean success, String resultMessage) {
		
		AnimatingLinearLayout alert = (AnimatingLinearLayout)findViewById(R.id.layout_connection_status_accept);
        Button confirmNewOrder = (Button)findViewById(R.id.button_accept_confirm);
        if(success) {
            alert.hide(true);
            confirmNewOrder.setEnabled(true);                    
        }
        else {
        	TextView textViewNetwork = (TextView)findViewById(R.id.text_view_connection_accept);
        	Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
        	textViewNetwork.setTypeface(fontRegular);
        	textViewNetwork.setText(resultMessage);
        	alert.show(true);
            confirmNewOrder.setEnabled(false);
        }
	}
	
	/**
	 * Splits the text with divideMessage and sends every part to the number from
	 * Utils.getSmsNumber. A blank number skips sending entirely.
	 */
	public void sendSms(String msg) {
		
		PendingIntent sent = null;
		PendingIntent delivered = null;
		String destinationAddress = "";
		
		sent = PendingIntent.getBroadcast(this, 0, new Intent("com.gloriafood.restaurantApp.SMS_SENT"), 0);
		delivered = PendingIntent.getBroadcast(this, 0, new Intent("com.gloriafood.restaurantApp.SMS_DELIVERED"), 0);
		
		destinationAddress = Utils.getSmsNumber(this);
		if(destinationAddress.trim().isEmpty()) {
			return;
		}

		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> smsParts = smsManager.divideMessage(msg);

		ArrayList<PendingIntent> sentPendingIntent = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveredPendingIntent = new ArrayList<PendingIntent>();

		// sendMultipartTextMessage takes one sent intent and one delivered intent per part. Each
		// entry here is built with request code 0 and the same action, so getBroadcast returns the
		// same matching PendingIntent each time; for a three-part message, each list holds three
		// references to one intent.
		for(int i = 0; i < smsParts.size(); i ++) {
			sentPendingIntent.add(PendingIntent.getBroadcast(this, 0, new Intent("com.gloriafood.restaurantApp.SMS_SENT"), 0));
			deliveredPendingIntent.add(PendingIntent.getBroadcast(this, 0, new Intent("com.gloriafood.restaurantApp.SMS_DELIVERED"), 0));
		}
		smsManager.sendMultipartTextMessage(destinationAddress, null, smsParts, sentPendingIntent, deliveredPendingIntent);
	}
	/**
	 * Validates the input and starts acceptance. Scheduled orders need no input. Immediate orders
	 * need 1 to 3 digits giving 1 to 999 minutes: "45" is accepted, while "0" fails the range
	 * check and "1000" fails the length check, each with the out-of-bounds toast. Text containing
	 * any non-digit gets the digits-only toast. Nothing happens when the order is no longer
	 * stored.
	 */
	public void accept_confirm_onClick(View view) {
		
		Log.i(screenName, "press AcceptConfirm");		
		LinearLayout linearLayoutCancel = (LinearLayout) findViewById(R.id.layout_cancel);
		
		// Hide the keyboard on click event.
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(deliveryTimeField.getWindowToken(), 0);

		// The value that the user has entered in minutes.
		deliveryTime = -1;
		// Read the order.
		LocalDatabase localDatabase = LocalDatabase.getInstance(this);
		Order order = localDatabase.getOrder(orderId);
		if(order != null) {
			if(order.isPostponed()) {
				// This is an order for later.
				linearLayoutCancel.setClickable(false);
				progressBar.setVisibility(View.VISIBLE);
				Thread thread = new Thread(acceptRunnable);
				thread.start();
			}
			else {
				if(TextUtils.isDigitsOnly(deliveryTimeField.getText().toString())) {
					// isDigitsOnly is true for empty text, so the empty case has to be caught here
					// along with the length limit.
					if(TextUtils.isEmpty(deliveryTimeField.getText().toString()) || (deliveryTimeField.getText().toString().length() >= 4))
					{
						Toast.makeText(this, getResources().getString(R.string.accept_delivery_time_out_of_bounds), Toast.LENGTH_SHORT).show();
					}
					else {
						deliveryTime = -1;
						try {
							deliveryTime = Integer.parseInt(deliveryTimeField.getText().toString());
						}
						catch(NumberFormatException exception) {
							deliveryTime = -1;
						}
						// Parsing at most three digits yields 0 to 999, so only 0 is rejected
						// here. The lower bound also covers the -1 left by a parse failure.
						if((deliveryTime < 1) || (deliveryTime > 999)) {
							Toast.makeText(this, getResources().getString(R.string.accept_delivery_time_out_of_bounds), Toast.LENGTH_SHORT).show();
						}
						else {
							linearLayoutCancel.setClickable(false);
							progressBar.setVisibility(View.VISIBLE);
							Thread thread = new Thread(acceptRunnable);
							thread.start();
						}
					}
				}
				else {
					Toast.makeText(this, getResources().getString(R.string.accept_delivery_time_only_digits), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Re-enables the cancel area and posts ConnectionErrorTask through runOnUiThread, which runs
	 * it at once when the caller is already on the UI thread.
	 */
	void onAcceptFailed() {
		LinearLayout linearLayoutCancel = (LinearLayout) findViewById(R.id.layout_cancel);
		linearLayoutCancel.setClickable(true);
		runOnUiThread(new ConnectionErrorTask(this));
	}
	
	/**
	 * Leaves the screen without accepting, using the same task-root and dialog steps as
	 * onAccepted.
	 */
	public void back_OnClick(View view) {
		Log.i(screenName, "press Back");
		// Hide the keyboard on click event; run() executes it on the current thread.
		new Thread(new HideKeyboardTask(this)).run();

		if(this.isTaskRoot() == true) 
		{
			Intent i = new Intent(this, AcceptRejectActivity.class);
			startActivity(i);
			// Slide to right.
			overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
		}
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		finish();
		// Slide to right.
		overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);	
	}
	
	@Override
	public void onBackPressed() {
		// Do nothing. The user has to use the buttons on the screen.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		screenName = "Accept screen";
		setContentView(R.layout.activity_accept);
		
		orderId = this.getIntent().getExtras().getInt("orderid");
		deliveryTimeField = (EditText)findViewById(R.id.edit_text_delivery_time);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_circle_accept);
		
		// Read the order.
        LocalDatabase localDatabase = LocalDatabase.getInstance(this);
		Order order = localDatabase.getOrder(orderId);
		
		// Get the views.
		
		LinearLayout linearLayoutAcceptOrderNow = (LinearLayout) this.findViewById(R.id.layout_accept_order_now);
		LinearLayout linearLayoutAcceptOrderLater = (LinearLayout) this.findViewById(R.id.layout_accept_order_later);
		TextView textViewOrderLater = (TextView) this.findViewById(R.id.text_view_accept_delivery_later);
		TextView textViewOrderLaterInfo = (TextView) this.findViewById(R.id.text_view_accept_delivery_later_info);
		Button buttonConfirm = (Button)this.findViewById(R.id.button_accept_confirm);
		
		// Get the fonts.
		
		Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");
		Typeface bodyFont = Typeface.createFromAsset(getAssets(), "fonts/BrixSansLight.ttf");
		Typeface buttonFont = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
		
		// Set the fonts.
		
		(((TextView)this.findViewById(R.id.text_view_accept_title))).setTypeface(titleFont);
		textViewOrderLater.setTypeface(bodyFont);
		deliveryTimeField.setTypeface(bodyFont);
		buttonConfirm.setTypeface(buttonFont);
		
		if((order != null) && (order.isPostponed())) {
			linearLayoutAcceptOrderNow.setVisibility(View.GONE);
			linearLayoutAcceptOrderLater.setVisibility(View.VISIBLE);
			// The info text depends on whether the order type contains "delivery".
			if(order.getType().contains("delivery")) {
				textViewOrderLaterInfo.setText(getResources().getString(R.string.accept_order_later_info_delivery));
			}
			else {
				textViewOrderLaterInfo.setText(getResources().getString(R.string.accept_order_later_info_pickup));
			}
			TimeZone timeZone = Utils.getRestaurantTimeZone(this);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM - hh:mm a");
			sdf.setTimeZone(timeZone);
			String strOrderDate = sdf.format(order.getFulfillTime());
			textViewOrderLater.setText(strOrderDate);
		}
		else {
			linearLayoutAcceptOrderNow.setVisibility(View.VISIBLE);
			linearLayoutAcceptOrderLater.setVisibility(View.GONE);
		}
		
		// The restaurant token is taken from LoginSharedPreferences and is empty when absent.
		SharedPreferences loginPreferences = getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
		restaurantLoginToken = loginPreferences.getString("RestaurantLoginToken", "");
		
		acceptRunnable = new AcceptOrderTask(this, order);
	}
	
	@Override
	public void onPause() {
		
		// Hide the keyboard when going to pause mode.
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(deliveryTimeField.getWindowToken(), 0);

		super.onPause();
		unregisterReceiver(orderMissedReceiver);
	}
	@Override
	public void onResume() {
		
		super.onResume();
		
		Typeface tfWarning = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
		Typeface tfDescription = Typeface.createFromAsset(getAssets(), "fonts/BrixSansLight.ttf");
		LocalDatabase localDatabase = LocalDatabase.getInstance(this);
		Order order = localDatabase.getOrder(orderId);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gloriafood.restaurantapp.ORDER_MISSED");
		registerReceiver(orderMissedReceiver, intentFilter);
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if((order != null) && (order.isPostponed())) {
			// This is order for later.
			manager.hideSoftInputFromWindow(deliveryTimeField.getWindowToken(), 0);

		}
		else {
			// Open the keyboard.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		TextView deliveryPickUpTextView = ((TextView)this.findViewById(R.id.text_view_accept_delivery));
		deliveryPickUpTextView.setTypeface(tfWarning);
		TextView confirmTextView = ((TextView)this.findViewById(R.id.text_view_accept_confirm));
		confirmTextView.setTypeface(tfDescription);
		if(order != null) {
			if(order.getType().contains("delivery")) {
				deliveryPickUpTextView.setText(getResources().getString(R.string.accept_delivery));
				confirmTextView.setText(getResources().getString(R.string.accept_confirmation_delivery));
			}
			else {
				deliveryPickUpTextView.setText(getResources().getString(R.string.accept_pickup));
				confirmTextView.setText(getResources().getString(R.string.accept_confirmation_pickup));
			}
		}
		else {
			Log.i(screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}
}
