/*
 * Holds a restaurant's id, name, address and map coordinates, built from JSON by fromJson, which
 * returns null rather than a partly filled object when the required fields cannot be read.
 */
package com.zalvotor.restaurantapp.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant {
    private final int restaurantId;
    private final String name;
    private final String address;
    private float latitude;
    private float longitude;

    public Restaurant(int restaurantId, String name, String address, float latitude, float longitude) {
        this.restaurantId = restaurantId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * id, name and address are required, and a JSON id of -1 also yields null because -1 marks
     * failure. Coordinates are optional: optDouble falls back to 0.0 when a key is absent or not
     * numeric, and the cast to float keeps about seven significant digits, so 12.3456789 becomes
     * roughly 12.345679.
     */
    public static Restaurant fromJson(JSONObject json) {
        int restaurantId = -1;
        String name = "";
        String address = "";
        float latitude = 0f;
        float longitude = 0f;
        try {
            restaurantId = json.getInt("id");
            name = json.getString("name");
            address = json.getString("address");
            latitude = (float) json.optDouble("latitude", 0.0);
            longitude = (float) json.optDouble("longitude", 0.0);
        } catch (JSONException e) {
            Log.i("Restaurant", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
            restaurantId = -1;
        }
        return (restaurantId != -1) ? new Restaurant(restaurantId, name, address, latitude, longitude) : null;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
