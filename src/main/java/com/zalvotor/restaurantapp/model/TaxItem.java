/*
 * Holds one tax line, with its name, rate and amount, and converts it to and from JSON; fromJson
 * returns null for an unnamed entry, and toJson writes all three keys.
 */
package com.zalvotor.restaurantapp.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxItem {
    private final String name;
    private final double rate;
    private final double amount;

    public TaxItem(String name, double rate, double amount) {
        this.name = name;
        this.rate = rate;
        this.amount = amount;
    }

    /**
     * Only a missing or empty name yields null. A missing or mistyped rate or amount is built as
     * 0.0, and the other one is still read.
     */
    public static TaxItem fromJson(JSONObject json) {
        String name = "";
        double rate = 0.0;
        double amount = 0.0;
        // The reads run in this order so that a failing name stops before the others, while a
        // failing amount comes last and leaves the name and rate already read.
        try {
            name = json.getString("name");
            rate = json.optDouble("rate", 0.0);
            amount = json.getDouble("amount");
        } catch (JSONException e) {
            Log.i("TaxItem", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
        }
        return !name.isEmpty() ? new TaxItem(name, rate, amount) : null;
    }

    /**
     * put throws only for a non-finite rate or amount, such as NaN, and the keys written before it
     * stay in the returned object.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.name);
            jsonObject.put("rate", this.rate);
            jsonObject.put("amount", this.amount);
        } catch (JSONException e) {
            Log.i("TaxItem", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public double getRate() {
        return rate;
    }

    public double getAmount() {
        return amount;
    }
}
