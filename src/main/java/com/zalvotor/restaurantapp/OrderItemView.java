/*
 * A list row for one order: initView inflates order_layout into this RelativeLayout and sends
 * background changes to its inner parent layout, while setters fill in the address, phone and
 * price. setState drives the status icon, labels and countdown. For accepted orders it reads the
 * stored order from LocalDatabase to work out the remaining time and hands that to startTimer,
 * which keeps at most one OrderCountdownTimer. expireOrder re-checks the stored order when a
 * pending order runs out, may mark it timed out, and then has the parent adapter refresh on the UI
 * thread through OrderViewRefresher. The state field must be set before startTimer is called,
 * because it picks which text view counts down.
 */
package com.zalvotor.restaurantapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.adapter.OrderAdapter;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.notify.Utils;
import com.zalvotor.restaurantapp.activity.MainActivity;

import java.util.Date;

/**
 * Caches the order's id, status, read flag and type next to the inflated views, so the getters
 * return these cached values rather than reading anything back from the layout.
 */
public class OrderItemView extends RelativeLayout
{
    private	LinearLayout parentLayout;
    /**
     * Stays -1 until setOrderId is called. It is the key for LocalDatabase.getOrder in expireOrder
     * and in the ACCEPTED branch, and it is also passed to each countdown timer.
     */
    private	int	orderId;
    private	Boolean isRead;
    /**
     * Decides which text view startTimer counts down in, and whether expireOrder does any work at
     * all.
     */
    private	OrderStatus	state;
    private	Boolean	isFirstTime;
    /**
     * Checked with contains("delivery"), so any string that includes that word counts as delivery
     * and every other value is drawn as pickup.
     */
    private	String type;
    /**
     * Holds at most one running countdown, because startTimer cancels and clears the old one
     * before it creates another.
     */
    private	OrderCountdownTimer countdownTimer = null;
    OrderAdapter adapter = null;	// Reference pointing back to the parent adapter.
    private Context context = null;

    private	Double totalPrice = 0.0;

    public OrderItemView(Context context, OrderAdapter adapter) {
        super(context);
        this.context = context;
        this.adapter = adapter;
        initView();
    }

    @SuppressLint("NewApi")
    private	void initView() {
        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.order_layout, this);

        orderId = -1;
        state = OrderStatus.PENDING;

        isRead = false;
        isFirstTime = false;
        type = "delivery";

        totalPrice = 0.0;

        parentLayout = (LinearLayout) this.findViewById(R.id.layout_order_view_parent);

        ImageView timerIcon = (ImageView) this.findViewById(R.id.image_view_time);
        timerIcon.setBackgroundResource(R.drawable.timer_icon);

    }

    /**
     * Only a row whose cached state is PENDING touches prefs or the database. Every call still
     * ends by posting an adapter refresh.
     */
    public	void expireOrder(){
            if(state == OrderStatus.PENDING) {
                LocalDatabase database = LocalDatabase.getInstance(this.context);
                SharedPreferences prefs = this.context.getSharedPreferences("LoginSharedPreferences", this.context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // A missing FirstTimeUse entry reads as true, so an install without that
                // preference takes the first-run branch.
                Boolean first_time = prefs.getBoolean("FirstTimeUse", true);
                if (first_time == true) {
                    // The first-run path records step 4 and sends a broadcast. It plays the
                    // cancelled sound if the stored order is still pending, but leaves its stored
                    // status unchanged.
                    editor.putInt("FirstTimeStep", 4);
                    editor.commit();
                    // add the delayed broadcast sender
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.gloriafood.restaurantApp.TEST_ORDER_MISSED");
                    this.context.sendBroadcast(localIntent);
                    Order currentOrder = database.getOrder(orderId);
                    if (currentOrder == null) {
                        Log.i("OrderView", Thread.currentThread().getStackTrace()[2].getMethodName());
                    } else if (currentOrder.getStatus() == OrderStatus.PENDING) {
                        Utils.playOrderCancelledSound(this.context);
                    }
                } else {
                    // Re-reads the order from the database so that a status changed elsewhere,
                    // such as an acceptance, is not overwritten. Only an order that is still
                    // PENDING becomes TIMED_OUT.
                    Order currentOrder = database.getOrder(orderId);
                    if (currentOrder == null) {
                        Log.i("OrderView", Thread.currentThread().getStackTrace()[2].getMethodName());
                    } else if (currentOrder.getStatus() == OrderStatus.PENDING) {
                        currentOrder.setStatus(OrderStatus.TIMED_OUT);
                        database.updateOrder(currentOrder);
                        Utils.playOrderCancelledSound(this.context);
                    }
                }
            }
        ((MainActivity)this.context).runOnUiThread(new OrderViewRefresher(this));
    }

    public	void setTotalPrice(double value) {
        this.totalPrice = value;
    }

    public	void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Picks the pending time view or the accepted timer view from the current state. In any other
     * state textView stays null and is passed to the timer as null.
     */
    public void startTimer(long timeInMillisecs) {
        TextView textView = null;
        if(this.state == OrderStatus.PENDING)
            textView = (TextView) this.findViewById(R.id.text_view_time);
        else if (this.state == OrderStatus.ACCEPTED) {
            textView = (TextView) this.findViewById(R.id.text_view_accepted_timer);
        }
        Typeface typeface;
        if(textView != null) {
            typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansRegular.ttf");
            textView.setTypeface(typeface);
        }


        // Cancelling first ensures two countdowns never write to the row at the same time.
        if (this.countdownTimer != null)
        {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        // A zero or negative duration only stops the countdown. This is how setState's
        // startTimer(0) calls end the timer for finished or non-counting states.
        if (timeInMillisecs > 0)
        {
            // Counts down in one-second ticks, for example 90000 ms gives 90 ticks.
            this.countdownTimer = new OrderCountdownTimer (this.context, timeInMillisecs, 1000L, textView, this, orderId);
            this.countdownTimer.start();
        }
        else{
            Log.e("timeInMillisecs" , "timeInMillisecs < 0");
        }
    }

    public	void setAddress(Spannable address) {
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansMedium.ttf");

        TextView textField = (TextView) this.findViewById(R.id.text_view_address);
        textField.setTypeface(font);
        textField.setText(address);
    }

    /**
     * Applies the read flag and the order type: the type chooses the address icon and the delivery
     * or pickup label, and the read flag chooses the background and text colours.
     */
    public	void updateAppearance(Boolean isRead, String type) {

        // Update member data.
        this.isRead = isRead;
        this.type = type;

        // Retrieve references to the UI components.
        TextView textStatus = (TextView) this.findViewById(R.id.text_view_status);
        TextView textAddress = (TextView) this.findViewById(R.id.text_view_address);
        ImageView orderImgViewAcc = (ImageView) this.findViewById(R.id.image_view_order);
        ImageView imageAddress = (ImageView) this.findViewById(R.id.image_order_address);
        TextView acceptedTimer = (TextView) this.findViewById(R.id.text_view_accepted_timer);

        Typeface fontR = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansRegular.ttf");
        acceptedTimer.setTypeface(fontR);

        if(type.contains("delivery")) {
            imageAddress.setBackgroundResource(R.drawable.location_icon);
            acceptedTimer.setText(this.getResources().getString(R.string.delivery));
        } else {
            imageAddress.setBackgroundResource(R.drawable.accept_reject_contact_icon);
            acceptedTimer.setText(this.getResources().getString(R.string.pickup));
        }

        // Both branches set the same order image; only the background and the address and status
        // colours change with isRead.
        if(isRead) {
            this.setBackgroundResource(R.color.order_item_seen);

            textAddress.setTextColor(this.getResources().getColor(R.color.order_view_address_text_seen));
            textStatus.setTextColor(this.getResources().getColor(R.color.order_view_status_text_seen));

            if(type.contains("delivery"))
                orderImgViewAcc.setBackgroundResource(R.drawable.delivery_accepted);
            else
                orderImgViewAcc.setBackgroundResource(R.drawable.pickup_accepted);
        }
        else {
            this.setBackgroundResource(R.color.order_item_not_seen);

            textAddress.setTextColor(this.getResources().getColor(R.color.order_view_address_text_unseen));
            textStatus.setTextColor(this.getResources().getColor(R.color.order_view_status_text_unseen));

            if(type.contains("delivery"))
                orderImgViewAcc.setBackgroundResource(R.drawable.delivery_accepted);
            else
                orderImgViewAcc.setBackgroundResource(R.drawable.pickup_accepted);
        }

        this.invalidate();
    }

    public	void setAddress(String address) {
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansMedium.ttf");

        TextView textField = (TextView) this.findViewById(R.id.text_view_address);
        textField.setTypeface(font);
        textField.setText(address);
    }

    public	Boolean	getIsFirstTime() {
        return this.isFirstTime;
    }

    public	Boolean	getIsRead() {
        return this.isRead;
    }

    public	OrderStatus	getState() {
        return this.state;
    }

    public	String getType() {
        return this.type;
    }

    /**
     * The inflated parent layout draws the row, so backgrounds set on this view, including those
     * from updateAppearance, go to it instead.
     */
    @Override
    public	void setBackgroundResource(int resId) {
        parentLayout.setBackgroundResource(resId);
    }

    /**
     * The first-time marker is removed from layout with GONE when false, rather than only hidden.
     */
    public	void setIsFirstTime(Boolean isFirstTime) {
        this.isFirstTime = isFirstTime;

        ImageView icon = (ImageView) this.findViewById(R.id.image_view_first_time);

        if(isFirstTime)
            icon.setVisibility(View.VISIBLE);
        else
            icon.setVisibility(View.GONE);

        this.invalidate();
    }

    public	void setPhoneNumber(String phoneNumber) {
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansLight.ttf");

        TextView textField = (TextView) this.findViewById(R.id.text_view_phone);
        textField.setTypeface(font);
        textField.setText(phoneNumber);
    }

    public	void setPhoneNumber(Spannable phoneNumber) {
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansLight.ttf");

        TextView textField = (TextView) this.findViewById(R.id.text_view_phone);
        textField.setTypeface(font);
        textField.setText(phoneNumber);
    }

    // Update the state and, with it, the entire appearance of the order view.
    @SuppressLint("NewApi")
    public	void setState(OrderStatus state) {
        // Assigned before the switch because startTimer, called below, reads this field to choose
        // its text view.
        this.state = state;

        // Retrieve references to the UI components.
        TextView textStatus = (TextView) this.findViewById(R.id.text_view_status);
        TextView textTime = (TextView) this.findViewById(R.id.text_view_time);
        ImageView imageTime = (ImageView) this.findViewById(R.id.image_view_time);
        ImageView icon = (ImageView) this.findViewById(R.id.image_view_status);
        ImageView orderImgViewAcc = (ImageView) this.findViewById(R.id.image_view_order);
        TextView acceptedTimer = (TextView) this.findViewById(R.id.text_view_accepted_timer);

        // Load the fonts.
        Typeface fontThin = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansLight.ttf");
        Typeface fontR = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrixSansRegular.ttf");

        textStatus.setTypeface(fontThin);
        textTime.setTypeface(fontR);
        acceptedTimer.setTypeface(fontR);

        // Update the text.
        textStatus.setText(Order.getStatusLabel(state));

        // Start or stop the timer and update it.
        switch(state) {
            // PENDING shows the time row but starts no timer here; a countdown comes only from a
            // separate startTimer call.
            case PENDING:
                textTime.setVisibility(View.VISIBLE);
                imageTime.setVisibility(View.VISIBLE);

                icon.setBackgroundResource(R.drawable.pending_icon);
                icon.setVisibility(View.VISIBLE);
                break;

            case ACCEPTED:
                textTime.setVisibility(View.INVISIBLE);
                imageTime.setVisibility(View.INVISIBLE);

                icon.setBackgroundResource(R.drawable.accepted_icon);
                icon.setVisibility(View.VISIBLE);
                // If the order is not in the database, only the icons change and any running
                // countdown keeps going.
                LocalDatabase database = LocalDatabase.getInstance(this.context);
                Order order = database.getOrder(orderId);

                Date curTime = new Date();
                long current_time =  curTime.getTime();
                Boolean go = false;
                long timerValue = 0L;
                if (order != null) {
                    if (order.isPostponed()) {
                        // Scheduled orders count down to their fulfil time. For example, a fulfil
                        // time 2 hours ahead gives 7200000 ms, while one already passed gives a
                        // negative value and go stays false.
                        timerValue = order.getFulfillTime().getTime() - current_time;
                        if (timerValue > 0) go = true;
                        else go = false;
                    }
                    else {
                        long order_time = order.getConfirmedAt().getTime();
                        // The delivery time is read as minutes. For example, 30 minutes is 1800000
                        // ms; confirmed 10 minutes (600000 ms) ago, the timer gets 1800000 −
                        // 600000 = 1200000 ms.
                        long adjustedDeliveryTime = order.getDeliveryTime() * 60 * 1000;
                        // A clock before the confirmation time, or a delivery window that has
                        // already elapsed, starts no countdown.
                        if ((current_time - order_time) < adjustedDeliveryTime && (current_time - order_time) > 0) {
                            timerValue = adjustedDeliveryTime - (current_time - order_time) ;
                            go = true;
                        }
                        else go = false;
                    }
                    if (go) {
                        if (type.contains("delivery"))
                            orderImgViewAcc.setBackgroundResource(R.drawable.delivery_accepted);
                        else
                            orderImgViewAcc.setBackgroundResource(R.drawable.pickup_accepted);
                        // Scheduled orders more than three hours away show a static label instead of a countdown.
                        if (order.isPostponed() && timerValue > 3*60*60*1000)
                        {
                            // Stops any running countdown before the static text from
                            // Utils.formatTimeUntil is written, so no tick replaces the label.
                            startTimer(0);
                            acceptedTimer.setText(Utils.formatTimeUntil(timerValue));
                        }
                        else
                            startTimer(timerValue);
                    }
                    else {
                        if (type.contains("delivery"))
                            orderImgViewAcc.setBackgroundResource(R.drawable.delivery_accepted);
                        else
                            orderImgViewAcc.setBackgroundResource(R.drawable.pickup_accepted);
                        // The accepted order's window is over or has not begun, so the countdown
                        // is stopped and the accepted timer view keeps its current text.
                        startTimer(0);
                    }
                }
                break;

            case REJECTED:
                textTime.setVisibility(View.INVISIBLE);
                imageTime.setVisibility(View.INVISIBLE);

                icon.setBackgroundResource(R.drawable.rejected_icon);
                icon.setVisibility(View.VISIBLE);

                // REJECTED, TIMED_OUT and REFUNDED are end states: each hides the time row and
                // stops the countdown.
                startTimer(0);
                break;

            case TIMED_OUT:
                textTime.setVisibility(View.INVISIBLE);
                imageTime.setVisibility(View.INVISIBLE);

                icon.setBackgroundResource(R.drawable.missed_icon);
                icon.setVisibility(View.VISIBLE);

                startTimer(0);

                break;

            case REFUNDED:
                textTime.setVisibility(View.INVISIBLE);
                imageTime.setVisibility(View.INVISIBLE);

                icon.setBackgroundResource(R.drawable.refunded_icon);
                icon.setVisibility(View.VISIBLE);

                startTimer(0);
                break;

            // Other statuses update only the status text and fonts, and leave the icons and timer
            // as they were.
            default:
                break;
        }
    }
}
