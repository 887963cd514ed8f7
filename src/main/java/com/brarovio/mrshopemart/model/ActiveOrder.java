/*
 * Reads an order's id and number, throwing JSONException when either is missing so the caller
 * decides what to keep.
 */
package com.brarovio.mrshopemart.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order a driver is delivering, from the active_order object of the driver account.
 */
public class ActiveOrder {
    public int id;
    public String number;

    public ActiveOrder(JSONObject jsonObject) throws JSONException {
        this.id     = jsonObject.getInt("id");
        this.number = jsonObject.getString("number");
    }
}
