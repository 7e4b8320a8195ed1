/*
 * Wraps a single promo code string and converts it to and from a JSON object with one "code" key.
 */
package com.zalvotor.restaurantapp.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCode {
    private final String code;

    public PromoCode(String code) {
        this.code = code;
    }

    /**
     * Returns null when "code" is missing or empty.
     */
    public static PromoCode fromJson(JSONObject json) {
        String code = "";
        try {
            code = json.getString("code");
        } catch (JSONException e) {
            Log.i("PromoCode", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
        }
        return !code.isEmpty() ? new PromoCode(code) : null;
    }

    /**
     * Writes only the code, so fromJson(toJson()) rebuilds the same code unless it is empty.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", this.code);
        } catch (JSONException e) {
            Log.i("PromoCode", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getCode() {
        return code;
    }
}
