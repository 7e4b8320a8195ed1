/*
 * Immutable record of one item option, made of id, group name, name and price, converted to and
 * from JSON under the keys id, group_name, name and price.
 */
package com.zalvotor.restaurantapp.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemOption {
    private final int id;
    private final String groupName;
    private final String name;
    private final double price;

    /**
     * Every field gets a sentinel: id -1, empty strings and price -1.0.
     */
    public ItemOption() {
        id = -1;
        groupName = "";
        name = "";
        price = -1.0;
    }

    public ItemOption(int id, String groupName, String name, double price) {
        this.id = id;
        this.groupName = groupName;
        this.name = name;
        this.price = price;
    }

    /**
     * Returns null if any of the four keys is missing or has the wrong type, because the catch
     * resets id to -1 and an option is built only for another id; a JSON id of exactly -1 also
     * yields null.
     */
    public static ItemOption fromJson(JSONObject json) {

        int id = -1;
        String groupName = "";
        String name = "";
        double price = -1.00;

        try {
            id = json.getInt("id");
            groupName = json.getString("group_name");
            name = json.getString("name");
            price = json.getDouble("price");
        }
        catch (JSONException e) {
            Log.i("Option", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
            id = -1;
        }

        if (id != -1)
            return new ItemOption(id, groupName, name, price);

        return null;
    }

    /**
     * Writes the keys fromJson reads; a JSONException is only logged, and the partly filled object
     * is still returned.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("group_name", groupName);
            json.put("name", name);
            json.put("price", price);
        }
        catch (JSONException e) {
            Log.i("Option", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getGroupName() {
        return groupName;
    }
}
