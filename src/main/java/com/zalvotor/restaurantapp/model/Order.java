/*
 * Holds one order as read from JSON: client contact data, prices, status, timestamps, payment and
 * delivery details, line items, taxes and an optional promo code. fromJson reads keys into locals
 * seeded with defaults, builds the order, then appends the parsed items and taxes; toJson writes
 * the fields back under mostly the same keys. Dates go both ways through the same millisecond
 * pattern with a literal Z, in UTC. Status, delivery time, read flag, reject reason and
 * confirmation time can be changed through setters after parsing.
 */
package com.zalvotor.restaurantapp.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    private final int id;
    private final double totalPrice;
    private final Date timeReceived;
    private final ArrayList<OrderItem> items;
    private final ArrayList<TaxItem> taxList;

    private final String clientFirstName;
    private final String clientLastName;
    private final String clientEmail;
    private final String clientPhone;
    private final String clientAddress;
    private final String currency;
    private final int clientId;
    private final Date createdAt;
    private final Date updatedAt;
    private int deliveryTime;
    private OrderStatus status;
    private String rejectReason;
    private String instructions;
    private String type;
    private Boolean isRead;
    private Date confirmedAt;
    private float latitude;
    private float longitude;
    private double subTotalPrice;
    private double discount;
    private double deliveryFee;
    private Boolean outsideDelivery;
    private String deliveryPayment;
    private String pickupPayment;
    private String source;
    /**
     * Only the value 1 counts as postponed in isPostponed.
     */
    private int postpone;
    /**
     * Stored as received; getExpireIn subtracts 60 from it, while toJson writes the raw value.
     */
    private long expireIn;
    private Date fulfillTime;
    private Boolean isFirstTime;
    private final int promoCodeId;
    private final PromoCode promoCode;

    /**
     * Starts with empty item and tax lists; fromJson fills them through addItem and addTax after
     * construction.
     */
    public Order(int id, double totalPrice, Date timeReceived,
                 String clientFirstName, String clientLastName, String clientEmail, String clientPhone, String clientAddress,
                 String currency, int clientId, OrderStatus status,
                 Date createdAt, Date updatedAt,
                 int deliveryTime, Date confirmedAt, Boolean isRead, String instructions,
                 String rejectReason, String type,
                 float latitude, float longitude, double subTotalPrice, double discount, double deliveryFee,
                 Boolean outsideDelivery, String deliveryPayment, String pickupPayment, String source,
                 int postpone, long expireIn, Date fulfillTime, Boolean isFirstTime, int promoCodeId, PromoCode promoCode) {
        this.id = id;
        this.totalPrice = totalPrice;
        this.timeReceived = timeReceived;
        this.items = new ArrayList<>();
        this.taxList = new ArrayList<>();
        this.clientFirstName = clientFirstName;
        this.clientLastName = clientLastName;
        this.clientEmail = clientEmail;
        this.clientPhone = clientPhone;
        this.clientAddress = clientAddress;
        this.currency = currency;
        this.clientId = clientId;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deliveryTime = deliveryTime;
        this.confirmedAt = confirmedAt;
        this.isRead = isRead;
        this.instructions = instructions;
        this.rejectReason = rejectReason;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.subTotalPrice = subTotalPrice;
        this.discount = discount;
        this.deliveryFee = deliveryFee;
        this.outsideDelivery = outsideDelivery;
        this.deliveryPayment = deliveryPayment;
        this.pickupPayment = pickupPayment;
        this.source = source;
        this.postpone = postpone;
        this.expireIn = expireIn;
        this.fulfillTime = fulfillTime;
        this.isFirstTime = isFirstTime;
        this.promoCodeId = promoCodeId;
        this.promoCode = promoCode;
    }

    /**
     * Returns null on any JSONException, e.g. a missing required key, but lets ParseException
     * escape, so a malformed date string throws instead of returning null.
     */
    public static Order fromJson(JSONObject json) throws ParseException {

        int id = -1;
        double totalPrice = 0.00;
        Date timeReceived = null;
        String clientFirstName = "";
        String clientLastName = "";
        String clientEmail = "";
        String clientPhone = "";
        String clientAddress = "";
        String type = "";
        String currency = "";
        int clientId = -1;
        OrderStatus status = OrderStatus.PENDING;
        Date createdAt = null;
        Date updatedAt = null;
        int deliveryTime = -1;
        Date confirmedAt = null;
        Boolean isRead = false;
        String instructions = "";
        String rejectReason = "";
        float latitude = 0;
        float longitude = 0;
        double subTotalPrice = 0;
        double discount = 0;
        double deliveryFee = 0.00;
        Boolean outsideDelivery = false;
        String deliveryPayment = null;
        String pickupPayment = null;
        String source = null;
        int postpone = 0;
        long expireIn = 0;
        Date fulfillTime = null;
        Boolean isFirstTime = false;
        int promoCodeId = -1;
        PromoCode promoCode = null;

        ArrayList<OrderItem> items = new ArrayList<>();
        ArrayList<TaxItem> taxList = new ArrayList<>();

        try {
            // A local formatter on each call, since SimpleDateFormat is not thread-safe; the
            // pattern requires milliseconds and a literal trailing Z and parses as UTC.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // These eight reads are required: a missing key or wrong type throws JSONException and
            // the whole order is discarded.
            id = json.getInt("id");
            totalPrice = json.getDouble("total_price");
            timeReceived = inputDateFormat.parse(json.getString("time_received"));
            clientFirstName = json.getString("client_first_name");
            clientLastName = json.getString("client_last_name");
            clientEmail = json.getString("client_email");
            clientPhone = json.getString("client_phone");
            clientAddress = json.getString("client_address");
            // type and currency keep their empty-string defaults when absent.
            if (json.has("type"))
                type = json.getString("type");
            if (json.has("currency"))
                currency = json.getString("currency");
            // isNull is true both for an absent key and for JSON null, so either gives 0 rather
            // than the -1 default.
            if (!(json.isNull("client_id")))
                clientId = json.getInt("client_id");
            else
                clientId = 0;
            // Required; an unrecognised status string falls back to PENDING inside parseStatus.
            status = parseStatus(json.getString("status"));
            // Absent or null timestamps stay null, and toJson then omits those keys.
            if (!(json.isNull("created_at")))
                createdAt = inputDateFormat.parse(json.getString("created_at"));
            if (!(json.isNull("updated_at")))
                updatedAt = inputDateFormat.parse(json.getString("updated_at"));
            // optDouble uses the fallback when the key is absent or not a number; the float cast
            // can lose precision.
            latitude = (float) json.optDouble("latitude", 0);
            longitude = (float) json.optDouble("longitude", 0);
            // An absent sub_total_price or delivery_fee reads as 0.
            subTotalPrice = json.optDouble("sub_total_price", 0);
            // A discount that is present but not numeric reads as NaN, because this optDouble call
            // has no fallback.
            if (json.has("discount"))
                discount = json.optDouble("discount");
            deliveryFee = json.optDouble("delivery_fee", 0);
            // Absent outside_delivery reads as false; absent payment fields default to CASH and an
            // absent source to default.
            outsideDelivery = json.optBoolean("outside_delivery");
            deliveryPayment = json.optString("delivery_payment", "CASH");
            pickupPayment = json.optString("pickup_payment", "CASH");
            source = json.optString("source", "default");
            // Absent or null delivery_time gives 0, not the -1 default.
            if (!(json.isNull("delivery_time")))
                deliveryTime = json.getInt("delivery_time");
            else
                deliveryTime = 0;
            // accepted_at wins over confirmed_at when both are set; toJson writes the value back
            // only as confirmed_at, so a round trip renames the key.
            if (!(json.isNull("accepted_at")))
                confirmedAt = inputDateFormat.parse(json.getString("accepted_at"));
            else if (!(json.isNull("confirmed_at")))
                confirmedAt = inputDateFormat.parse(json.getString("confirmed_at"));
            // When present, is_read must be a boolean, otherwise getBoolean throws and the order
            // is discarded.
            if (json.has("is_read"))
                isRead = json.getBoolean("is_read");
            // A JSON null instructions or reject_reason keeps the empty-string default rather than
            // a literal null.
            if (json.has("instructions") && !(json.isNull("instructions")))
                instructions = json.getString("instructions");
            if (json.has("reject_reason") && !(json.isNull("reject_reason")))
                rejectReason = json.getString("reject_reason");
            // postpone, expire_in and is_first_time are optional, but when present they must have
            // the right type or the order is discarded.
            if (json.has("postpone"))
                postpone = json.getInt("postpone");
            if (json.has("expire_in"))
                expireIn = json.getLong("expire_in");
            if (json.has("fulfill_time") && !(json.isNull("fulfill_time")))
                fulfillTime = inputDateFormat.parse(json.getString("fulfill_time"));
            if (json.has("is_first_time"))
                isFirstTime = json.getBoolean("is_first_time");

            // The items and taxList arrays are required; inside them, non-object entries and
            // entries whose own fromJson returns null are skipped instead of failing the order.
            JSONArray itemList = json.getJSONArray("items");
            for (int idx = 0; idx < itemList.length(); idx++) {
                JSONObject entry = itemList.optJSONObject(idx);
                if (entry == null)
                    continue;

                OrderItem item = OrderItem.fromJson(entry);
                if (item == null)
                    continue;

                items.add(item);
            }

            JSONArray taxes = json.getJSONArray("taxList");
            for (int idx = 0; idx < taxes.length(); idx++) {
                JSONObject entry = taxes.optJSONObject(idx);
                if (entry == null)
                    continue;

                TaxItem item = TaxItem.fromJson(entry);
                if (item == null)
                    continue;

                taxList.add(item);
            }

            // Absent or null promo_code_id gives 0, the same rule as client_id and delivery_time.
            if (!(json.isNull("promo_code_id")))
                promoCodeId = json.getInt("promo_code_id");
            else
                promoCodeId = 0;

            // When present, promo_code must be a JSON object, otherwise getJSONObject throws and
            // the order is discarded.
            if (json.has("promo_code")) {
                promoCode = PromoCode.fromJson(json.getJSONObject("promo_code"));
            }
        } catch (JSONException e) {
            Log.i("Order", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
            promoCode = null;
            // Any JSONException, wherever it occurs, resets id to -1 so the check below returns
            // null, and fields read before the failure are dropped.
            id = -1;
        }

        Order order = null;
        // A JSON id of exactly -1 cannot be told apart from a failure and also yields null.
        if (id != -1) {
            order = new Order(
                    id, totalPrice, timeReceived,
                    clientFirstName, clientLastName, clientEmail, clientPhone, clientAddress,
                    currency, clientId, status,
                    createdAt, updatedAt,
                    deliveryTime, confirmedAt, isRead, instructions,
                    rejectReason, type, latitude, longitude, subTotalPrice, discount, deliveryFee,
                    outsideDelivery, deliveryPayment, pickupPayment, source, postpone, expireIn,
                    fulfillTime, isFirstTime, promoCodeId, promoCode);

            // Items and taxes are appended in their JSON order to the lists the constructor
            // created.
            for (OrderItem item: items) {
                order.addItem(item);
            }

            for (TaxItem item: taxList) {
                order.addTax(item);
            }
        }

        return order;
    }

    /**
     * Maps a status to display text; TIMED_OUT shows as Missed, and null or any unlisted value
     * logs the method name and returns Pending.
     */
    public static String getStatusLabel(OrderStatus status) {
        String statusLabel = "Pending";

        if (status == OrderStatus.DEFAULT) {
            statusLabel = "Default";
        }
        else if (status == OrderStatus.PENDING) {
            statusLabel = "Pending";
        }
        else if (status == OrderStatus.ACCEPTED) {
            statusLabel = "Accepted";
        }
        else if (status == OrderStatus.REJECTED) {
            statusLabel = "Rejected";
        }
        else if (status == OrderStatus.TIMED_OUT) {
            statusLabel = "Missed";
        }
        else if (status == OrderStatus.REFUNDED) {
            statusLabel = "Refunded";
        }
        else {
            Log.i("Order", Thread.currentThread().getStackTrace()[1].getMethodName());
        }

        return statusLabel;
    }

    /**
     * Matches case-insensitively, e.g. ACCEPTED or accepted both give ACCEPTED; anything unmatched
     * is logged and returns PENDING.
     */
    private static OrderStatus parseStatus(String status) {
        OrderStatus orderStatus = OrderStatus.PENDING;

        if (status.equalsIgnoreCase("default")) {
            orderStatus = OrderStatus.DEFAULT;
        }
        else if (status.equalsIgnoreCase("pending")) {
            orderStatus = OrderStatus.PENDING;
        }
        else if (status.equalsIgnoreCase("accepted")) {
            orderStatus = OrderStatus.ACCEPTED;
        }
        else if (status.equalsIgnoreCase("rejected")) {
            orderStatus = OrderStatus.REJECTED;
        }
        else if (status.equalsIgnoreCase("timed_out")) {
            orderStatus = OrderStatus.TIMED_OUT;
        }
        else if (status.equalsIgnoreCase("refunded")) {
            orderStatus = OrderStatus.REFUNDED;
        }
        else {
            Log.i("Order", Thread.currentThread().getStackTrace()[1].getMethodName());
        }

        return orderStatus;
    }

    public String getPickupPayment() {
        return pickupPayment;
    }

    /**
     * True only when postpone == 1; 0, 2 or any other value gives false.
     */
    public Boolean isPostponed() {
        if (postpone == 1)
            return true;
        return false;
    }

    /**
     * Subtracts 60 from the stored value on every call, e.g. 300 becomes 240 and the default 0
     * becomes -60.
     */
    public long getExpireIn() {
        return this.expireIn - 60 ;
    }

    public Date getFulfillTime() {
        return fulfillTime;
    }

    public Boolean getIsFirstTime() {
        return isFirstTime;
    }

    public int getPromoCodeId() {
        return promoCodeId;
    }

    public PromoCode getPromoCode() {
        return promoCode;
    }

    /**
     * Writes each field under the key fromJson reads, except that confirmedAt always goes out as
     * confirmed_at; returns null rather than a partial object if any put fails.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            outputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("id", id);
            json.put("total_price", totalPrice);
            // timeReceived is formatted without a null check, unlike the optional dates below;
            // orders from fromJson always have it set.
            json.put("time_received", outputDateFormat.format(timeReceived));
            json.put("client_first_name", clientFirstName);
            json.put("client_last_name", clientLastName);
            json.put("client_email", clientEmail);
            json.put("client_phone", clientPhone);
            json.put("client_address", clientAddress);
            json.put("currency", currency);
            json.put("client_id", clientId);
            json.put("status", status);
            json.put("delivery_time", deliveryTime);
            json.put("is_read", isRead);
            json.put("instructions", instructions);
            json.put("reject_reason", rejectReason);
            json.put("type", type);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("sub_total_price", subTotalPrice);
            json.put("discount", discount);
            json.put("delivery_fee", deliveryFee);
            json.put("outside_delivery", outsideDelivery);
            json.put("delivery_payment", deliveryPayment);
            json.put("pickup_payment", pickupPayment);
            json.put("source", source);
            json.put("postpone", postpone);
            json.put("expire_in", expireIn);
            json.put("is_first_time", isFirstTime);


            // Null dates are left out rather than written as JSON null; fromJson reads either case
            // back as null.
            if (updatedAt != null)
                json.put("updated_at", outputDateFormat.format(updatedAt));
            if (fulfillTime != null )
                json.put("fulfill_time", outputDateFormat.format(fulfillTime));
            if (createdAt != null)
                json.put("created_at", outputDateFormat.format(createdAt));
            if (confirmedAt != null)
                json.put("confirmed_at", outputDateFormat.format(confirmedAt));

            // Written under the same items and taxList keys fromJson requires, so an order with no
            // items still writes empty arrays.
            JSONArray itemList = new JSONArray();
            for (OrderItem item: items) {
                itemList.put(item.toJson());
            }
            json.put("items", itemList);

            JSONArray taxes = new JSONArray();
            for (TaxItem item: taxList) {
                taxes.put(item.toJson());
            }
            json.put("taxList", taxes);

            // promo_code_id is always written, while promo_code appears only when an object was
            // parsed.
            json.put("promo_code_id", promoCodeId);
            if (promoCode != null) {
                json.put("promo_code", promoCode.toJson());
            }

        }
        catch (JSONException e) {
            Log.i("Order", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    public void setDeliveryTime(int deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    /**
     * Appends to the internal list without checking for duplicates.
     */
    public void addItem(OrderItem item) {
        this.items.add(item);
    }

    public void addTax(TaxItem item) { taxList.add(item); }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public int getId() {
        return id;
    }
    /**
     * Replaces the status in place; getStatusLabel and toJson reflect the new value.
     */
    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public Date getTimeReceived() { return timeReceived; }

    public Date getCreatedAt() { return createdAt; }

    /**
     * Joins with one space even when a part is empty, e.g. two empty names give a single space.
     */
    public String getClientName() {
        return clientFirstName + " " + clientLastName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    /**
     * Returns the live list, so a caller that modifies it changes this order.
     */
    public ArrayList<OrderItem> getItems() {
        return items;
    }

    /**
     * Also the live list, shared in the same way as getItems.
     */
    public ArrayList<TaxItem> getTaxList() { return taxList; }

    public double getTotalPrice() {
        return totalPrice;
    }
    public OrderStatus getStatus() { return status; }
    public int getDeliveryTime() {
        return deliveryTime;
    }
    public Date getConfirmedAt() {
        return confirmedAt;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public String getInstructions() {
        return instructions;
    }
    public String getRejectReason() {
        return rejectReason;
    }

    public String getType() {
        return type;
    }
    /**
     * Substring match on type, so any type containing pickup counts; the empty default type gives
     * false.
     */
    public boolean isPickup() {
        return type.contains("pickup");
    }
    public String getCurrency() {
        return currency;
    }
    public float getLatitude() {
        return latitude;
    }
    public float getLongitude() {
        return longitude;
    }
    public double getSubTotalPrice() {
        return subTotalPrice;
    }
    public double getDiscount() {
        return discount;
    }
    public double getDeliveryFee() {
        return deliveryFee;
    }

    public Boolean getOutsideDelivery() {
        return outsideDelivery;
    }

    public String getDeliveryPayment() {
        return deliveryPayment;
    }
}
