/*
 * Shows one order from the local database and lets the user accept it, reject it or copy it as
 * text. onStart loads the order id saved under "current_order_id" in "LoginSharedPreferences" and
 * calls showOrderDetails and then showOrderStatus. Each of these fetches the order again through
 * orderRepository. showOrderDetails fills the fixed fields and builds the tax and product rows at
 * run time. showOrderStatus sets which sections each status shows, starts the highlight timers,
 * hands off to updateCountdown and marks the order as read. updateCountdown and
 * scheduleStatusTimer share the countdownTimer and timer fields, which onDestroy cancels.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.AnimatingLinearLayout;
import com.zalvotor.restaurantapp.LocalDatabase;
import com.zalvotor.restaurantapp.OrderCountdownTimer;
import com.zalvotor.restaurantapp.model.ItemOption;
import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.model.OrderItem;
import com.zalvotor.restaurantapp.model.OrderStatus;
import com.zalvotor.restaurantapp.model.TaxItem;
import com.zalvotor.restaurantapp.notify.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

public class AcceptRejectActivity extends BaseActivity {

    /**
     * Set in onStart from LocalDatabase.getInstance. Every method that looks up the order uses it
     * with orderId, so none of them can run before onStart.
     */
    LocalDatabase orderRepository = null;
    /**
     * Stays -1 until onStart reads the saved id. -1 is also what that read returns when no id has
     * been stored.
     */
    private int orderId = -1;
    /**
     * The on-screen countdown. updateCountdown cancels any old instance before it creates a new
     * one, and onDestroy cancels it, so at most one runs per screen.
     */
    private OrderCountdownTimer countdownTimer = null;
    /**
     * A java.util.Timer that holds the single delayed status task from scheduleStatusTimer. Its
     * task runs on the Timer's own background thread, not the UI thread.
     */
    private Timer timer = null;

    /**
     * Fills every data field of the screen from a fresh read of the order. The tax and product
     * containers are cleared before rows are added, so onStart can call this again without
     * repeating rows.
     */
    private void showOrderDetails() {
        Order order = orderRepository.getOrder(orderId);

        // With no stored order for orderId, it logs under the screen tag and returns, and the
        // views keep their layout defaults.
        if (order == null) {
            Log.i(screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
            return;
        }
        // get the typefaces from the assets
        Typeface brxsRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
        Typeface brxsMedium = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");
        Typeface brxsLight = Typeface.createFromAsset(getAssets(), "fonts/BrixSansLight.ttf");

        //header
        TextView orderNoTxt = (TextView) findViewById(R.id.text_view_accept_reject_order_id);
        orderNoTxt.setTypeface(brxsRegular);
        TextView orderDateTitle = (TextView) findViewById(R.id.text_view_accept_reject_order_date);
        orderDateTitle.setTypeface(brxsLight);

        //details
        TextView nameTitle = (TextView) findViewById(R.id.accept_reject_name_title);
        TextView phoneTitle = (TextView) findViewById(R.id.accept_reject_phone_title);
        TextView emailTitle = (TextView) findViewById(R.id.accept_reject_email_title);
        TextView laterTitle = (TextView) findViewById(R.id.accept_reject_later_title);
        TextView paymentTitle = (TextView) findViewById(R.id.accept_reject_payment_title);
        TextView instructionsTitle = (TextView) findViewById(R.id.accept_reject_instructions_title);
        TextView addressTitle = (TextView) findViewById(R.id.accept_reject_address_title);

        TextView subtotalTitle = (TextView) findViewById(R.id.text_view_accept_reject_subtotal_title);
        subtotalTitle.setTypeface(brxsRegular);
        TextView discountTitle = (TextView) findViewById(R.id.text_view_accept_reject_discount_title);
        discountTitle.setTypeface(brxsRegular);
        TextView deliveryTitle = (TextView) findViewById(R.id.text_view_accept_reject_delivery_title);
        deliveryTitle.setTypeface(brxsRegular);
        TextView totalTitle = (TextView) findViewById(R.id.text_view_total_order_ammount);
        totalTitle.setTypeface(brxsMedium);


        nameTitle.setTypeface(brxsRegular);
        phoneTitle.setTypeface(brxsRegular);
        emailTitle.setTypeface(brxsRegular);
        laterTitle.setTypeface(brxsRegular);
        paymentTitle.setTypeface(brxsRegular);
        instructionsTitle.setTypeface(brxsRegular);
        addressTitle.setTypeface(brxsRegular);


        // The numeric id is turned into a string and put into the order-id string resource as its
        // format argument.
        orderNoTxt.setText(String.format(getString(R.string.accept_reject_order_id), String.valueOf(order.getId())));
        // Dates are formatted in the zone from Utils.getRestaurantTimeZone, not the device default,
        // so the times match the restaurant's clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.accept_reject_date_format));
        dateFormat.setTimeZone(Utils.getRestaurantTimeZone(this));
        orderDateTitle.setText(dateFormat.format(order.getTimeReceived()));

        TextView clientNameTxt = (TextView) findViewById(R.id.text_view_full_name);
        TextView clientPhoneTxt = (TextView) findViewById(R.id.text_view_full_phone);
        TextView clientEmailTxt = (TextView) findViewById(R.id.text_view_full_email);

        LinearLayout addressL = (LinearLayout) findViewById(R.id.accept_reject_address);
        TextView addressTxt = (TextView) findViewById(R.id.text_view_full_address);
        TextView outsideDeliveryTitle = (TextView) findViewById(R.id.text_view_outside_delivery);

        LinearLayout instructionsLayout = (LinearLayout)findViewById(R.id.linear_layout_instructions);
        LinearLayout rejectReasonLayout = (LinearLayout) findViewById(R.id.linear_layout_reject_reason);
        TextView instructionsTxt = (TextView) findViewById(R.id.text_view_instructions);
        TextView rejectReasonTxt = (TextView) findViewById(R.id.text_view_reject_reason);

        RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.linear_layout_map);
        ImageView mapImageView = (ImageView) findViewById(R.id.image_view_accept_reject_map);

        LinearLayout subtotalLayout = (LinearLayout) findViewById(R.id.layout_accept_reject_discount);
        LinearLayout deliveryFeeLayout = (LinearLayout) findViewById(R.id.layout_accept_reject_delivery);

        TextView subtotalPriceTitle = (TextView) findViewById(R.id.text_view_accept_reject_subtotal);
        TextView discountPriceTitle = (TextView) findViewById(R.id.text_view_accept_reject_discount);
        TextView deliveryFeePriceTitle = (TextView) findViewById(R.id.text_view_accept_reject_delivery);
        TextView payTxtPay = (TextView) findViewById(R.id.text_view_payment);
        LinearLayout orderforL = (LinearLayout) findViewById(R.id.linear_layout_order_later);
        TextView orderforTxt = (TextView) findViewById(R.id.text_view_order_later);

        //apply typefaces on the data fields
        clientNameTxt.setTypeface(brxsRegular);
        clientPhoneTxt.setTypeface(brxsRegular);
        clientEmailTxt.setTypeface(brxsRegular);
        payTxtPay.setTypeface(brxsRegular);
        instructionsTxt.setTypeface(brxsRegular);
        rejectReasonTxt.setTypeface(brxsRegular);
        addressTxt.setTypeface(brxsRegular);
        outsideDeliveryTitle.setTypeface(brxsRegular);
        orderforTxt.setTypeface(brxsRegular);
        subtotalPriceTitle.setTypeface(brxsRegular);
        discountPriceTitle.setTypeface(brxsRegular);
        deliveryFeePriceTitle.setTypeface(brxsMedium);

        // The client name, phone, email and address are set as stored, with no empty-value check.
        // Only the address section's visibility depends on other fields.
        clientNameTxt.setText(order.getClientName());
        clientPhoneTxt.setText(order.getClientPhone());
        clientEmailTxt.setText(order.getClientEmail());
        addressTxt.setText(order.getClientAddress());

        //order for later time
        if (order.isPostponed()) {
            orderforL.setVisibility(View.VISIBLE);
            TimeZone timeZone = Utils.getRestaurantTimeZone(this);
            SimpleDateFormat dFormat = new SimpleDateFormat(getString(R.string.accept_reject_date_format));
            dFormat.setTimeZone(timeZone);
            String ft = dFormat.format(order.getFulfillTime());
            orderforTxt.setText(ft);
        } else {
            orderforL.setVisibility(View.GONE);
        }

        //outside delivery
        if (order.getOutsideDelivery()) {
            outsideDeliveryTitle.setVisibility(View.VISIBLE);
            addressL.setVisibility(View.GONE);
        }
        else {
            outsideDeliveryTitle.setVisibility(View.GONE);
            addressL.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty treats null and "" the same, so the instructions section is hidden in
        // both cases.
        if (!TextUtils.isEmpty(order.getInstructions())) {
            instructionsLayout.setVisibility(View.VISIBLE);
            instructionsTxt.setText(order.getInstructions());
        }
        else
            instructionsLayout.setVisibility(View.GONE);

        // The reject reason shows only when both hold: the status is REJECTED and a non-empty
        // reason is stored. An accepted order with a leftover reason does not show it.
        if (order.getStatus() == OrderStatus.REJECTED && !TextUtils.isEmpty(order.getRejectReason())) {
            rejectReasonLayout.setVisibility(View.VISIBLE);
            rejectReasonTxt.setText(order.getRejectReason());
        }
        else
            rejectReasonLayout.setVisibility(View.GONE);

        // A location of exactly 0,0 is taken as no location and hides the map. Any other pair,
        // such as 0 and 12.5, shows it. Only one coordinate needs to be non-zero.
        if (order.getLatitude() == 0 && order.getLongitude() == 0) {
            mapLayout.setVisibility(View.GONE);
        }
        else {
            mapLayout.setVisibility(View.VISIBLE);
            mapLayout.setOnClickListener(new MapClickListener(this));
            mapLayout.setOnLongClickListener(new OrderLongClickListener(this, order));
            // The map image is loaded by a task on a new thread, which gets the order and the
            // target ImageView. This keeps the load off the UI thread while the rest of the screen
            // is filled.
            Thread thread = new Thread(new OrderImageLoadTask(this, order, mapImageView));
            thread.start();
        }

        LinearLayout productsLayout = (LinearLayout)findViewById(R.id.linear_layout_orders_body);
        LinearLayout taxesLayout = (LinearLayout)findViewById(R.id.linear_layout_tax_body);

        //layout footer
        TextView totalPriceTitle = (TextView) findViewById(R.id.text_view_total_order);
        totalPriceTitle.setTypeface(brxsMedium);

        // The totals are kept as double on the order but passed to Utils.formatMoney as float,
        // together with the order's currency.
        double totalAmountPrice = order.getTotalPrice();
        totalPriceTitle.setText(Utils.formatMoney(order.getCurrency(), (float) totalAmountPrice));
        subtotalPriceTitle.setText(Utils.formatMoney(order.getCurrency(), (float) order.getSubTotalPrice()));
        // The discount row needs all three: a positive discount, a promo id other than -1, and a
        // promo code object. The code text is upper-cased into the discount string resource, so
        // "save10" shows as "SAVE10".
        if (order.getDiscount() > 0 && order.getPromoCodeId() != -1 && order.getPromoCode() != null) {
            subtotalLayout.setVisibility(View.VISIBLE);
            discountTitle.setText(String.format(getString(R.string.accept_reject_discount), order.getPromoCode().getCode().toUpperCase()));
            discountPriceTitle.setText(Utils.formatMoney(order.getCurrency(), (float) order.getDiscount()));
        } else
            subtotalLayout.setVisibility(View.GONE);
        // The type is checked with contains("delivery"), so any type string that contains that
        // text counts as delivery. Deliveries show the fee and take their label from
        // deliveryPayment with true. All other types use pickupPayment with false.
        if (order.getType().contains("delivery")) {
            deliveryFeeLayout.setVisibility(View.VISIBLE);
            deliveryFeePriceTitle.setText(Utils.formatMoney(order.getCurrency(), (float) order.getDeliveryFee()));
            payTxtPay.setText(Utils.getPaymentLabel(this, order.getDeliveryPayment(), true, order.getStatus()));
        } else {
            deliveryFeeLayout.setVisibility(View.GONE);
            payTxtPay.setText(Utils.getPaymentLabel(this, order.getPickupPayment(), false, order.getStatus()));
        }
        // If the chosen payment method gives an empty label, the label for "CASH" is shown.
        if (payTxtPay.getText().toString().isEmpty())
            payTxtPay.setText(Utils.getPaymentLabel(this, "CASH", false, order.getStatus()));

        // Clearing the tax rows first keeps the list in step with the order each time the method
        // runs.
        taxesLayout.removeAllViews();
        // Each tax gives one horizontal row. The left side holds the upper-cased name with its
        // formatted rate, such as "VAT (" + rate + "%)". The right side holds the formatted
        // amount.
        if (!order.getTaxList().isEmpty())
            for(TaxItem item: order.getTaxList())
            {
                String taxName = item.getName().toUpperCase();
                double taxRate = item.getRate();
                double taxAmount = item.getAmount();

                //the layout on which the views will be added
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //placeholders for the order data

                TextView taxNameTxt = new TextView(this);
                TextView taxPriceTxt = new TextView(this);
                taxNameTxt.setTypeface(brxsRegular);
                taxPriceTxt.setTypeface(brxsMedium);
                // The name wraps its text. The price is given MATCH_PARENT width, so it takes the
                // rest of the row, and its RIGHT gravity pushes the amount to the right edge.
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams paramsPrice =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                taxNameTxt.setLayoutParams(params);
                taxPriceTxt.setLayoutParams(paramsPrice);
                taxPriceTxt.setGravity(Gravity.RIGHT);
                // The dimension resources are already in pixels, so COMPLEX_UNIT_PX stops
                // setTextSize from scaling them a second time.
                taxNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_title_text));
                taxPriceTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_header_order_text));
                taxNameTxt.setTextColor(getResources().getColor(R.color.left_menu_category_color));
                taxPriceTxt.setTextColor(getResources().getColor(R.color.navigation_bar_title_color));
                taxNameTxt.setText(taxName + " (" + Utils.formatPercent((float)taxRate) + "%)");
                taxPriceTxt.setText(Utils.formatMoney(order.getCurrency(), (float)taxAmount));
                //add the views to the layout
                linearLayout.addView(taxNameTxt);
                linearLayout.addView(taxPriceTxt);

                //add the layout to the placeholder
                taxesLayout.addView(linearLayout);
            }

        // Product rows are cleared for the same reason as the tax rows.
        productsLayout.removeAllViews();

        // Each item adds, in this order: a quantity/name/price row, one row per option, an
        // instructions row when it has instructions, and a 1-pixel separator unless it is the last
        // item.
        for(OrderItem item: order.getItems())
        {
            int qty = item.getQuantity();
            String name = item.getName();
            double price = item.getPrice();
            //the layout on which the views will be added
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //placeholders for the order data
            TextView qtyTxt = new TextView(this);
            TextView nameTxt = new TextView(this);
            TextView priceTxt = new TextView(this);
            qtyTxt.setTypeface(brxsRegular);
            nameTxt.setTypeface(brxsRegular);
            priceTxt.setTypeface(brxsRegular);
            // A weight of 1 lets the name take whatever width the quantity and price leave, and
            // the right margin keeps it off the price.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(0, 0, (int)getResources().getDimension(R.dimen.accept_reject_image_margin), 0);
            // The quantity column widens for three or more digits. Quantity 5 ("5", length 1) gets
            // image size plus margin. Quantity 120 (length 3) gets twice the image size.
            String strQ = String.valueOf(qty);
            if(strQ.length() > 2)
                qtyTxt.setLayoutParams(new ViewGroup.LayoutParams((int)(getResources().getDimension(R.dimen.accept_reject_image_size) +
                        getResources().getDimension(R.dimen.accept_reject_image_size)),ViewGroup.LayoutParams.WRAP_CONTENT));
            else
                qtyTxt.setLayoutParams(new ViewGroup.LayoutParams((int)(getResources().getDimension(R.dimen.accept_reject_image_size)
                        + getResources().getDimension(R.dimen.accept_reject_image_margin)),ViewGroup.LayoutParams.WRAP_CONTENT));
            nameTxt.setLayoutParams(params);
            priceTxt.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            priceTxt.setGravity(Gravity.RIGHT);

            qtyTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_data_text));
            nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_data_text));
            priceTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_data_text));
            qtyTxt.setTextColor(getResources().getColor(R.color.navigation_bar_title_color));
            nameTxt.setTextColor(getResources().getColor(R.color.navigation_bar_title_color));
            priceTxt.setTextColor(getResources().getColor(R.color.navigation_bar_title_color));
            // The quantity is shown with an "x" suffix, so 3 shows as "3x".
            qtyTxt.setText(String.valueOf(qty) + "x");
            nameTxt.setText(name);
            priceTxt.setText(Utils.formatMoney(order.getCurrency(), (float)price));
            //padding
            View view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            //add the views to the layout
            linearLayout.addView(qtyTxt);
            linearLayout.addView(nameTxt);
            linearLayout.addView(priceTxt);

            //add the layout to the placeholder
            productsLayout.addView(linearLayout);

            //add the options
            List<ItemOption> options = item.getOptions();
            // Each option shows as "Group: Name". " (+price)" is added only when the price is
            // above zero, so free options show no price. The rows are indented by image size plus
            // margin to line up under the item name.
            for(ItemOption option: options)
            {
                String text = option.getGroupName() + ": " + option.getName();
                double optionPrice = option.getPrice();
                String formattedPrice = Utils.formatMoney(order.getCurrency(), (float)optionPrice);
                if (optionPrice > 0)
                    text = text + " (+" + formattedPrice + ")";

                //the layout on which the views will be added
                LinearLayout optionsLayout = new LinearLayout(this);
                optionsLayout.setOrientation(LinearLayout.HORIZONTAL);

                optionsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //placeholders for the order data
                TextView textOption = new TextView(this);
                textOption.setTypeface(brxsLight);
                LinearLayout.LayoutParams paramsName =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // This left margin equals the quantity column width used for one- and two-digit
                // quantities, so option text starts where the name starts.
                paramsName.leftMargin = (int)(getResources().getDimension(R.dimen.accept_reject_image_size) +
                        getResources().getDimension(R.dimen.accept_reject_image_margin));
                paramsName.rightMargin = (int)getResources().getDimension(R.dimen.accept_reject_image_margin);
                textOption.setLayoutParams(paramsName);

                textOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_data_option_text));
                textOption.setTextColor(getResources().getColor(R.color.left_menu_category_color));
                textOption.setText(text);
                //padding
                View viewOption = new View(this);
                viewOption.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

                //add the views to the layout
                optionsLayout.addView(textOption);

                //add the layout to the placeholder
                productsLayout.addView(optionsLayout);
            }

            //If the productInstructions are not empty the instructions will be also displayed
            if (!TextUtils.isEmpty(item.getInstructions()))
            {
                // The instruction row puts an icon at half the image size, centred, before the
                // text. The text is indented by half the image size plus the margin.
                LinearLayout linearLayoutInstructions = new LinearLayout(this);
                linearLayoutInstructions.setOrientation(LinearLayout.HORIZONTAL);

                linearLayoutInstructions.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //placeholders for the order data
                ImageView instructionsImageView = new ImageView(this);
                TextView instructionsTxtView = new TextView(this);
                instructionsTxtView.setTypeface(brxsRegular);
                LinearLayout.LayoutParams paramsTxtInstructions =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsTxtInstructions.leftMargin = (int)(getResources().getDimension(R.dimen.accept_reject_image_size) / 2f +
                        getResources().getDimension(R.dimen.accept_reject_image_margin));
                LinearLayout.LayoutParams paramsImgInstructions =
                        new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.accept_reject_image_size) / 2,
                                (int)getResources().getDimension(R.dimen.accept_reject_image_size) / 2);
                paramsImgInstructions.gravity = Gravity.CENTER;
                instructionsImageView.setLayoutParams(paramsImgInstructions);
                instructionsTxtView.setLayoutParams(paramsTxtInstructions);

                instructionsTxtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.accept_reject_data_option_text));
                instructionsTxtView.setTextColor(getResources().getColor(R.color.accept_reject_text));
                instructionsImageView.setBackgroundResource(R.drawable.settings_about_icon);
                instructionsTxtView.setText(item.getInstructions());

                //add the views to the layout
                linearLayoutInstructions.addView(instructionsImageView);
                linearLayoutInstructions.addView(instructionsTxtView);

                //add the layout to the placeholder
                productsLayout.addView(linearLayoutInstructions);
            }

            // The separator is skipped only when indexOf places this item at the last position of
            // the list.
            boolean isLastItem = !order.getItems().isEmpty() && order.getItems().indexOf(item) == order.getItems().size()-1;
            if(!isLastItem)
            {
                //line to separate items
                LinearLayout linearLayoutgap = new LinearLayout(this);
                linearLayoutgap.setOrientation(LinearLayout.HORIZONTAL);
                // A 1-pixel-high bar with vertical padding margins and side border margins, drawn
                // by its background colour.
                LinearLayout.LayoutParams paramsgap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                paramsgap.topMargin = (int)getResources().getDimension(R.dimen.accept_reject_padding);
                paramsgap.bottomMargin = (int)getResources().getDimension(R.dimen.accept_reject_padding);
                paramsgap.leftMargin = (int)getResources().getDimension(R.dimen.accept_reject_border_margin);
                paramsgap.rightMargin = (int)getResources().getDimension(R.dimen.accept_reject_border_margin);
                linearLayoutgap.setLayoutParams(paramsgap);
                linearLayoutgap.setBackgroundResource(R.color.accept_reject_order_border);

                productsLayout.addView(linearLayoutgap);
            }
        }
    }

    /**
     * Builds a plain-text receipt with CRLF line breaks from a fresh read of the order. Blank
     * lines separate the order info, customer details, items and totals. The copy button puts this
     * text on the clipboard.
     */
    private String buildReceiptText() {
        Order order = orderRepository.getOrder(orderId);

        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.accept_reject_date_format));
        dateFormat.setTimeZone(Utils.getRestaurantTimeZone(this));

        // order info
        String text = "ORDER NUMBER: " + order.getId() + "\r\n";
        text = text + "ORDERED AT: " + dateFormat.format(order.getTimeReceived()) + "\r\n";
        String orderType = order.getType();
        // Upper-cases only the first letter of the type, so "delivery" becomes "Delivery".
        orderType = orderType.substring(0,1).toUpperCase() + orderType.substring(1);
        text = text + "TYPE: " + orderType + "\r\n";

        // A postponed order prints the order-later string resource and its fulfil time. Other
        // orders print the delivery or pickup time in minutes, for example "DELIVERY TIME: 30 min"
        // when getDeliveryTime is 30.
        if (order.isPostponed()) {
            TimeZone timeZone = Utils.getRestaurantTimeZone(this);
            SimpleDateFormat dFormat = new SimpleDateFormat(getString(R.string.accept_reject_date_format));
            dFormat.setTimeZone(timeZone);
            String dateFormatted = dFormat.format(order.getFulfillTime());
            CharSequence orderLater = getResources().getText(R.string.accept_reject_order_later);
            dateFormatted = orderLater + ": " + dateFormatted;
            text = text + dateFormatted + "\r\n";
        } else {
            if (order.getType().contains("delivery"))
                text = text + "DELIVERY TIME: ";
            else
                text = text + "PICKUP TIME: ";
            text = text + order.getDeliveryTime() + " min" + "\r\n";
        }
        text = text + "\r\n"; //new line

        // customer details
        text = text + "NAME: " + order.getClientName() + "\r\n";
        text = text + "PHONE: " + order.getClientPhone() + "\r\n";
        text = text + "EMAIL: " + order.getClientEmail() + "\r\n";

        // The payment is chosen by the same delivery or pickup rule as on screen. The empty-label
        // fallback here is the literal "CASH", not its label.
        String paymentLabel;
        if (order.getType().contains("delivery"))
            paymentLabel = Utils.getPaymentLabel(this, order.getDeliveryPayment(), true, order.getStatus());
        else
            paymentLabel = Utils.getPaymentLabel(this, order.getPickupPayment(), false, order.getStatus());
        if (paymentLabel.isEmpty())
            paymentLabel = "CASH";
        text = text + "PAYMENT: " + paymentLabel + "\r\n";
        // Notes and address lines are written only when their text is not empty.
        if(!order.getInstructions().contentEquals(""))
            text = text + "NOTES: " + order.getInstructions() + "\r\n";
        if (!order.getClientAddress().contentEquals(""))
            text = text + "ADDRESS: " + order.getClientAddress() + "\r\n";

        text = text + "\r\n"; //new line

        // products details
        for (int i = 0; i < order.getItems().size(); i++) {
            OrderItem product = order.getItems().get(i);

            //Name and price
            text = text + "ITEM: " + product.getQuantity() + "x " + product.getName() + " " + Utils.formatMoney(order.getCurrency(), (float)product.getPrice()) + " "  + order.getCurrency() + "\r\n";
            //options
            for (int j = 0; j < product.getOptions().size(); j++) {
                ItemOption option = product.getOptions().get(j);

                // Option lines follow the on-screen format: "Group: Name", with " (+price)" only
                // for prices above zero.
                String optionText = option.getGroupName() + ": " + option.getName();
                double price = option.getPrice();
                String priceText = "";
                priceText = Utils.formatMoney(order.getCurrency(), (float)price);
                if (price > 0)
                    optionText = optionText + " (+" + priceText + ")";
                text = text + optionText + "\r\n"; //new line
            }
            //Instructions
            if(!product.getInstructions().contentEquals(""))
                text = text + product.getInstructions() + "\r\n";

            text = text + "\r\n"; //new line
        }

        // calculate totals
        text = text + "SUBTOTAL: " + Utils.formatMoney(order.getCurrency(), (float)order.getSubTotalPrice()) + " " + order.getCurrency() + "\r\n";
        if (order.getDiscount() > 0 && order.getPromoCodeId() != -1 && order.getPromoCode() != null) {
            String discountTitleText = String.format(getString(R.string.accept_reject_discount), order.getPromoCode().getCode().toUpperCase()) + ": ";
            discountTitleText = discountTitleText + Utils.formatMoney(order.getCurrency(), (float)order.getDiscount());
            text = text + discountTitleText + " "+ order.getCurrency() + "\r\n";
        }

        if (order.getType().contains("delivery"))
            text = text + "DELIVERY FEE: " + Utils.formatMoney(order.getCurrency(), (float)order.getDeliveryFee()) + " " + order.getCurrency() + "\r\n";

        for(int i = 0; i < order.getTaxList().size(); i++)
        {
            TaxItem item = order.getTaxList().get(i);
            String taxText = item.getName().toUpperCase() + " (" + Utils.formatPercent((float)item.getRate()) + "%): " + Utils.formatMoney(order.getCurrency(), (float)item.getAmount()) + " " + order.getCurrency() + "\r\n";
            text = text + taxText;
        }

        text = text + "TOTAL: " + Utils.formatMoney(order.getCurrency(), (float)order.getTotalPrice()) + " " + order.getCurrency() + "\r\n";

        text = text + "\r\n"; //new line

        return text;
    }

    /**
     * Sets what the current status shows and starts the timers. It is run after showOrderDetails,
     * and both read the order again, so the status used is the one stored at that moment.
     */
    protected void showOrderStatus() {
        Order order = orderRepository.getOrder(orderId);

        if (order == null) {
            Log.i(screenName, Thread.currentThread().getStackTrace()[1].getMethodName());
            return;
        }

        // Buttons use the medium face, and the status and refund labels use the regular face.
        Typeface brxsRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
        Typeface brxsMedium = Typeface.createFromAsset(getAssets(), "fonts/BrixSansMedium.ttf");

        TextView orderStateTitle = (TextView) findViewById(R.id.text_view_order_state);
        orderStateTitle.setTypeface(brxsRegular);

        ImageView orderStateImage = (ImageView) findViewById(R.id.image_view_order_state);
        ImageView deliveryTimeImage = (ImageView) findViewById(R.id.image_view_delivery_time);

        LinearLayout copyLayout = (LinearLayout) findViewById(R.id.layout_copy_to_clipboard);
        LinearLayout pendingLayout = (LinearLayout) findViewById(R.id.include_pending);
        LinearLayout actionBar = (LinearLayout) findViewById(R.id.accept_reject_action_bar_low_layout);

        LinearLayout linearLayoutHeader = (LinearLayout) findViewById(R.id.linear_layout_status);
        LinearLayout instructionsLayout = (LinearLayout) findViewById(R.id.linear_layout_instructions);
        LinearLayout paymentLayout = (LinearLayout) findViewById(R.id.linear_layout_payment);
        LinearLayout orderLaterLayout = (LinearLayout) findViewById(R.id.linear_layout_order_later);
        LinearLayout refundLayout = (LinearLayout) findViewById(R.id.linear_layout_refund);

        Button acceptButton = (Button) findViewById(R.id.button_accept);
        Button rejectButton = (Button) findViewById(R.id.button_reject);
        Button copyToClipboardButton = (Button) findViewById(R.id.button_copy_to_cilpboard);

        acceptButton.setTypeface(brxsMedium);
        rejectButton.setTypeface(brxsMedium);
        copyToClipboardButton.setTypeface(brxsMedium);

        TextView refundTitle = (TextView) findViewById(R.id.text_view_refund);
        refundTitle.setTypeface(brxsRegular);

        // The header text is read before it is replaced. It still holds the label shown before
        // this call, either the layout default or the last status label. The accepted and rejected
        // cases compare it with "Pending".
        String text = orderStateTitle.getText().toString();
        orderStateTitle.setText(Order.getStatusLabel(order.getStatus()));

        // Special Instruction Part Blink
        orderLaterLayout.setBackgroundResource(R.anim.special_instruction_animation);
        TransitionDrawable transitionDrawableOrderLater = (TransitionDrawable) orderLaterLayout.getBackground();
        paymentLayout.setBackgroundResource(R.anim.special_instruction_animation);
        TransitionDrawable transitionDrawablePayment = (TransitionDrawable) paymentLayout.getBackground();
        instructionsLayout.setBackgroundResource(R.anim.special_instruction_animation);
        TransitionDrawable transitionDrawableInstructions = (TransitionDrawable) instructionsLayout.getBackground();
        ThreeDrawableFlashTimer flashTimer = new ThreeDrawableFlashTimer(this, 1500, 500, transitionDrawableInstructions, transitionDrawablePayment, transitionDrawableOrderLater);
        flashTimer.start();

        // PENDING shows the pending block and the action bar. ACCEPTED shows copy and the action
        // bar. REJECTED, TIMED_OUT and REFUNDED hide pending, copy, the action bar and refund. The
        // default hides pending, copy and refund but leaves the action bar as it is.
        switch (order.getStatus()) {
            case PENDING:
                orderStateImage.setBackgroundResource(R.drawable.pending_icon);
                deliveryTimeImage.setBackgroundResource(R.drawable.accept_reject_timer_icon);
                pendingLayout.setVisibility(View.VISIBLE);
                copyLayout.setVisibility(View.GONE);
                actionBar.setVisibility(View.VISIBLE);
                refundLayout.setVisibility(View.GONE);
                break;

            case ACCEPTED:
                orderStateImage.setBackgroundResource(R.drawable.accepted_icon);
                pendingLayout.setVisibility(View.GONE);
                copyLayout.setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.VISIBLE);
                boolean isPaymentOnline = false;

                // The payment field is chosen by the contains("delivery") rule. Refund shows only
                // when that field is exactly "ONLINE".
                if (order.getType().contains("delivery")) {
                    if (order.getDeliveryPayment().contentEquals("ONLINE"))
                        isPaymentOnline = true;
                }
                else {
                    if (order.getPickupPayment().contentEquals("ONLINE"))
                        isPaymentOnline = true;
                }

                //if order is accepted and payment method is "ONLINE" refund will be displayed
                if (isPaymentOnline)
                    refundLayout.setVisibility(View.VISIBLE);
                else
                    refundLayout.setVisibility(View.GONE);

                // The header transition runs only when the header had just shown "Pending" (any
                // letter case). Opening an order that is already accepted does not run it.
                if (text.equalsIgnoreCase("Pending")) {
                    linearLayoutHeader.setBackgroundResource(R.anim.accepted_color_tranzition_header);
                    TransitionDrawable transitionDrawable = (TransitionDrawable) linearLayoutHeader.getBackground();
                    SingleFlashTimer headerFlashTimer = new SingleFlashTimer(this, 1500, 500, transitionDrawable);
                    headerFlashTimer.start();
                }
                break;

            case REJECTED:
                orderStateImage.setBackgroundResource(R.drawable.rejected_icon);
                pendingLayout.setVisibility(View.GONE);
                copyLayout.setVisibility(View.GONE);
                actionBar.setVisibility(View.GONE);
                refundLayout.setVisibility(View.GONE);

                // The same check as for ACCEPTED, but with the rejected transition and a
                // SingleBlinkTimer in place of the flash timer.
                if (text.equalsIgnoreCase("Pending")) {
                    linearLayoutHeader.setBackgroundResource(R.anim.rejected_color_tranzition_header);
                    TransitionDrawable transitionDrawable = (TransitionDrawable) linearLayoutHeader.getBackground();
                    SingleBlinkTimer headerBlinkTimer = new SingleBlinkTimer(this, 1500, 500, transitionDrawable);
                    headerBlinkTimer.start();
                }
                break;

            case TIMED_OUT:
                orderStateImage.setBackgroundResource(R.drawable.missed_icon);
                pendingLayout.setVisibility(View.GONE);
                copyLayout.setVisibility(View.GONE);
                actionBar.setVisibility(View.GONE);
                refundLayout.setVisibility(View.GONE);
                break;
            case REFUNDED:
                orderStateImage.setBackgroundResource(R.drawable.refunded_icon);
                pendingLayout.setVisibility(View.GONE);
                copyLayout.setVisibility(View.GONE);
                actionBar.setVisibility(View.GONE);
                refundLayout.setVisibility(View.GONE);
                break;
            // Any other status resets both icons and leaves the action bar's visibility as it was.
            default:
                orderStateImage.setBackgroundResource(R.drawable.app_icon);
                deliveryTimeImage.setBackgroundResource(R.drawable.accept_reject_timer_icon);

                pendingLayout.setVisibility(View.GONE);
                copyLayout.setVisibility(View.GONE);
                refundLayout.setVisibility(View.GONE);
                break;
        }

        // Start the timer
        updateCountdown(order);

        // mark the order as read and decrease the unread counter
        if (!order.getIsRead()) {
            // The unread counter is kept per userId in its own preferences file.
            SharedPreferences nbOrdersUnreadSharedPrefs = getSharedPreferences("NbOrdersUnread" + String.valueOf(userId), MODE_PRIVATE);
            SharedPreferences.Editor localEditor = nbOrdersUnreadSharedPrefs.edit();
            // The unread count for this userId is read and stored again one lower. commit writes
            // it right away, before the order is saved as read.
            int unreadCount = nbOrdersUnreadSharedPrefs.getInt("nb_orders_unread", -1);
            localEditor.putInt("nb_orders_unread", unreadCount - 1);

            localEditor.commit();

            // Saving the read flag means later visits to this order skip the decrement.
            order.setIsRead(true);
            orderRepository.updateOrder(order);
        }

        LinearLayout layoutforaddress = (LinearLayout) findViewById(R.id.accept_reject_layout_address);

        // Pickup orders hide the address section; other orders show it.
        if(order.getType().contains("pickup"))
            layoutforaddress.setVisibility(View.GONE);
        else
            layoutforaddress.setVisibility(View.VISIBLE);

        //layout footer
        TextView totalPriceTitle = (TextView) findViewById(R.id.text_view_total_order_ammount);

        // The total header becomes the resource text followed by the currency in brackets, for
        // example "Total (USD)".
        String currencyUnit = order.getCurrency();
        totalPriceTitle.setText(getResources().getString(R.string.accept_reject_total_header) + " (" + currencyUnit + ")");
    }

    /**
     * Opens the coordinates with any app that handles geo: URIs, using zoom 16. For 45.5 and -73.6
     * the URI is "geo:45.5,-73.6?q=45.5%2C-73.6()&z=16", because Uri.encode escapes the comma but
     * leaves the brackets.
     */
    public void openMap(float latitude, float longitude) {
        String geoUri = "geo:" + latitude + "," + longitude;
        Uri uri = Uri.parse(geoUri + "?q="+ Uri.encode(latitude+","+longitude+"()") + "&z=16");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Schedules one task to run after delay milliseconds: OrderTimeoutTask for PENDING and
     * OrderAcceptTimerTask for ACCEPTED. Any other status schedules nothing and leaves timer
     * unchanged. updateCountdown cancels the old timer before it calls this.
     */
    protected void scheduleStatusTimer(long delay) {
        Order order = orderRepository.getOrder(orderId);
        if (order.getStatus() == OrderStatus.PENDING) {
            timer = new Timer();
            OrderTimeoutTask task = new OrderTimeoutTask(this, order);
            timer.schedule(task, delay);
        } else if (order.getStatus() == OrderStatus.ACCEPTED) {
            timer = new Timer();
            OrderAcceptTimerTask task = new OrderAcceptTimerTask(this, order);
            timer.schedule(task, delay);
        }
    }

    /**
     * Works out the milliseconds left (diff) for the status, then either shows the timer views and
     * restarts both timers or hides the views and cancels both.
     */
    void updateCountdown(Order order) {

        TextView timerText = (TextView) findViewById(R.id.text_view_time_full_order);
        ImageView timerImageVeiw = (ImageView) findViewById(R.id.image_view_delivery_time);

        Boolean blTimerVisible = false;
        long diff = 0;
        long nowTime = (new Date()).getTime();

        if (order.getStatus() == OrderStatus.ACCEPTED) {
            // A postponed accepted order counts down to its fulfil time and shows the timer only
            // while that time is still in the future.
            if (order.isPostponed()) {
                long now = (new Date()).getTime();
                diff = order.getFulfillTime().getTime() - now;
                blTimerVisible = diff > 0 ? true : false;
            } else {
                // Otherwise the deadline is the confirmation time plus the delivery minutes. For
                // 30 minutes that is 1,800,000 ms. If the order was confirmed 10 minutes ago,
                // 1,200,000 ms are left. The timer shows only while the elapsed time is between 0
                // and the deadline.
                long acceptedTime = order.getConfirmedAt().getTime();
                long deliveryTime = order.getDeliveryTime() * 60*1000;

                long timeSinceAccepted = nowTime - acceptedTime;
                blTimerVisible = timeSinceAccepted < deliveryTime && timeSinceAccepted > 0;
                if (blTimerVisible)
                    diff = deliveryTime - timeSinceAccepted;
            }
        } else if (order.getStatus() == OrderStatus.PENDING) {
            long createdTime = order.getCreatedAt().getTime();
            // Example: 120 s timeout, created 45 s ago, leaves 75,000 ms.
            long timeout = order.getExpireIn() * 1000;
            long timeSinceCreation = nowTime - createdTime;
            blTimerVisible = timeSinceCreation < timeout && timeSinceCreation > 0;
            if (blTimerVisible)
                diff = timeout - timeSinceCreation;
        } else if (order.getStatus() == OrderStatus.REJECTED) {
            // These INVISIBLE settings are followed by the hide branch below, which sets both
            // views to GONE, and that is where they end up.
            blTimerVisible = false;
            timerText.setVisibility(View.INVISIBLE);
            timerImageVeiw.setVisibility(View.INVISIBLE);
        }

        // Both old timers are cancelled before new ones start, so one countdown and one status
        // task run at a time.
        if (blTimerVisible) {
            timerText.setVisibility(View.VISIBLE);
            timerImageVeiw.setVisibility(View.VISIBLE);

            // stop existing timers
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (diff <= 0 ) {
                // time is up
                timerText.setText("00:00");
            }
            else {
                // The countdown is given diff with a 1000 ms step. scheduleStatusTimer then uses
                // the same diff, so the status task and the countdown end at the same deadline.
                countdownTimer = new OrderCountdownTimer(getApplicationContext(), diff, 1000, timerText, this, order.getId());
                countdownTimer.start();
                scheduleStatusTimer(diff);
            }

        } else {
            //hide the timer fields here
            timerText.setVisibility(View.GONE);
            timerImageVeiw.setVisibility(View.GONE);

            // stop existing timers
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * A callback from BaseActivity. On success the banner is hidden with animation. Otherwise the
     * message is shown in the banner.
     */
    @Override
    public void onConnectivityChanged(Boolean success, String message) {
        AnimatingLinearLayout layoutConnectionStatus = (AnimatingLinearLayout) findViewById(R.id.layout_connection_status_accept_reject);
        if (success)
            layoutConnectionStatus.hide(true);
        else {
            TextView textViewConnectionStatus = (TextView) findViewById(R.id.text_view_connection_accept_reject);
            Typeface brxsRegular = Typeface.createFromAsset(getAssets(), "fonts/BrixSansRegular.ttf");
            textViewConnectionStatus.setTypeface(brxsRegular);
            textViewConnectionStatus.setText(message);

            // show sms connectivity notice
            layoutConnectionStatus.show(true);
        }
    }

    /**
     * Opens AcceptActivity with orderId under the "orderid" extra, using the slide-left
     * transition.
     */
    public void accept_onClick(View v) {
        Log.i(screenName, "press Accept");
        Intent i = new Intent(AcceptRejectActivity.this, AcceptActivity.class);
        i.putExtra("orderid", orderId);
        startActivity(i);
        overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
    }

    /**
     * When this screen is the root of its task, MainActivity is started first so that finishing
     * does not leave the app. The screen finishes either way, using the slide-right transition.
     */
    public void back_OnClick(View v) {
        Log.i(screenName, "press Back");

        if (isTaskRoot()) {
            // Start the main activity
            Intent intent = new Intent(AcceptRejectActivity.this, MainActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        this.finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);

    }

    /**
     * Puts the receipt from buildReceiptText on the clipboard as plain text labelled "Copied
     * Text", then tells the user with a long toast.
     */
    public void copyToClipboard_onClick(View v) {
        Log.i(screenName, "press CopyToCilpboard");

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String text = buildReceiptText();
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, "Order copied, open other apps and\n    paste the text. Eg. Email, SMS.", Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the log tag and the layout and styles the title. Order data is loaded in onStart
     * instead, so it is read again each time the screen becomes visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "AcceptReject screen";
        setContentView(R.layout.activity_accept_reject);

        Typeface typeDuplicate = Typeface.createFromAsset(getAssets(), "fonts/DuplicateSlabRegular.ttf");

        TextView titleTextView = (TextView) findViewById(R.id.text_view_accept_reject_title);
        titleTextView.setTypeface(typeDuplicate);
    }

    /**
     * Stops the status task and the countdown when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the status task and the countdown display so neither runs after the screen is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after onStart, so the content has been filled when the scroll view is moved back to the
     * top.
     */
    @Override
    public void onResume() {
        super.onResume();

        //scroll to the top of the window
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_accept_reject_screen);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Takes the order id from "current_order_id" in "LoginSharedPreferences", not from the intent.
     * It then calls showOrderDetails before showOrderStatus, so the status step works on views
     * that are already filled.
     */
    @Override
    protected void onStart() {
        super.onStart();

        orderRepository = LocalDatabase.getInstance(this);
        SharedPreferences sharedPrefs = getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        orderId = sharedPrefs.getInt("current_order_id", -1);
        Log.i("Showing details for order: ", "" + orderId);

        showOrderDetails();
        showOrderStatus();
    }

    /**
     * While "FirstTimeUse" is true (also the default when the flag is unset), rejecting is refused
     * with a toast. Otherwise RejectActivity opens with the "orderid" extra.
     */
    public void reject_onClick(View v) {
        Log.i(screenName, "press Reject");

        SharedPreferences sharedPrefs = getSharedPreferences("LoginSharedPreferences", MODE_PRIVATE);
        boolean isFirstTimeUse = sharedPrefs.getBoolean("FirstTimeUse", true);

        if (isFirstTimeUse) {
            Toast.makeText(this, "This time please accept the order.", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(AcceptRejectActivity.this, RejectActivity.class);
            i.putExtra("orderid", orderId);
            startActivity(i);
            overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
        }
    }
}
