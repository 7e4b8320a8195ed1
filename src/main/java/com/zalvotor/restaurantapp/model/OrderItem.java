/*
 * Models one line of an order: its id, quantity, name, unit and total prices, free-text
 * instructions and a list of ItemOption entries. fromJson reads a JSON object into an instance,
 * passing each option to ItemOption.fromJson, and toJson writes back the same keys that fromJson
 * reads. The -1 and empty-string values mark fields that were never set.
 */
package com.zalvotor.restaurantapp.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {
    private final int itemId;
    private final int quantity;
    private final String name;
    private final double price;
    private double totalItemPrice;
    private String instructions;
    private final ArrayList<ItemOption> options;

    /**
     * Builds a placeholder with every number at -1, empty strings and no options; fromJson starts
     * from the same values.
     */
    public OrderItem() {
        this.itemId = -1;
        this.quantity = -1;
        this.name = "";
        this.price = -1.0;
        this.totalItemPrice = -1.0;
        this.instructions = "";
        this.options = new ArrayList<>();
    }

    public OrderItem(int itemId, int quantity, String name, double price, double totalItemPrice, String instructions) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.name = name;
        this.price = price;
        this.totalItemPrice = totalItemPrice;
        this.options = new ArrayList<>();
        this.instructions = instructions;
    }

    /**
     * Returns null instead of throwing when the item cannot be read. The keys id, quantity, name,
     * price, total_item_price and options are required, and a JSON id of -1 also yields null
     * because -1 is the failure marker.
     */
    public static OrderItem fromJson(JSONObject json) {
        int itemId = -1;
        int quantity = -1;
        String name = "";
        double price = -1.0;
        double totalItemPrice = -1.0;
        String instructions = "";
        ArrayList<ItemOption> options = new ArrayList<>();
        try {
            itemId = json.getInt("id");
            quantity = json.getInt("quantity");
            name = json.getString("name");
            price = json.getDouble("price");
            totalItemPrice = json.getDouble("total_item_price");
            // instructions may be absent or JSON null, and both cases keep the empty default
            // instead of failing.
            if (json.has("instructions") && !json.isNull("instructions")) {
                instructions = json.getString("instructions");
            }

            JSONArray optionsArray = json.getJSONArray("options");
            for (int i = 0; i < optionsArray.length(); i++) {
                // optJSONObject returns null for entries that are not objects, so those entries
                // are skipped, as are options that ItemOption.fromJson rejects, without failing
                // the item.
                JSONObject optionJson = optionsArray.optJSONObject(i);
                if (optionJson != null) {
                    ItemOption itemOption = ItemOption.fromJson(optionJson);
                    if (itemOption != null) {
                        options.add(itemOption);
                    }
                }
            }
        } catch (JSONException e) {
            Log.i("OrderItem", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
            // A parse failure discards the whole item
            itemId = -1;
        }
        // Options are collected first and attached only once the item is known to be valid.
        OrderItem orderItem = null;
        if (itemId != -1) {
            orderItem = new OrderItem(itemId, quantity, name, price, totalItemPrice, instructions);
            for (ItemOption itemOption : options) {
                orderItem.addOption(itemOption);
            }
        }
        return orderItem;
    }

    /**
     * put throws only for a non-finite number such as a NaN price; keys written before it stay in
     * the returned object.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.itemId);
            jsonObject.put("quantity", this.quantity);
            jsonObject.put("name", this.name);
            jsonObject.put("price", this.price);
            jsonObject.put("total_item_price", this.totalItemPrice);
            jsonObject.put("instructions", this.instructions);
            JSONArray optionsArray = new JSONArray();
            for (ItemOption itemOption : this.options) optionsArray.put(itemOption.toJson());
            jsonObject.put("options", optionsArray);
        } catch (JSONException e) {
            Log.i("OrderItem", Thread.currentThread().getStackTrace()[1].getMethodName());
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void addOption(ItemOption option) {
        options.add(option);
    }

    public int getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns total_item_price, not the unit price passed as price.
     */
    public double getPrice() {
        return totalItemPrice;
    }

    /**
     * Returns the live list, so changes made by callers alter this item and its toJson output.
     */
    public ArrayList<ItemOption> getOptions() {
        return options;
    }

    public String getInstructions() {
        return instructions;
    }
}
