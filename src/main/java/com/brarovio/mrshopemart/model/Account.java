/*
 * Holds a driver's vehicle and order state parsed from a JSON object, with the current order
 * nested as an ActiveOrder.
 */
package com.brarovio.mrshopemart.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's account from the server's view_account_driver answer.
 */
public class Account {
    public String vehicleName;
    public String vehicleNumber;
    /** An index into the vehicle_type array. */
    public int vehicleType;
    /** 1 while the driver takes orders, else 0. */
    public int driverOrder;
    public int status;
    /** null when the driver has no active order. */
    public ActiveOrder activeOrder;

    /**
     * Mode 2 parses the driver account; any other mode leaves every field unset.
     */
    public Account(JSONObject jsonObject, int mode) {
        switch (mode) {
            case 2:
                // A missing or mistyped key stops the parse at that field: e.g. without status,
                // the vehicle fields and driverOrder are set while status stays 0 and activeOrder
                // null.
                try {
                    this.vehicleName   = jsonObject.getString("vehicle_name");
                    this.vehicleNumber = jsonObject.getString("vehicle_number");
                    this.vehicleType   = jsonObject.getInt("vehicle_type");
                    this.driverOrder   = jsonObject.getInt("driver_order");
                    this.status        = jsonObject.getInt("status");
                    // isNull is true for a missing key as well as for JSON null; an active_order
                    // without id or number throws from ActiveOrder, so activeOrder stays null.
                    this.activeOrder   = jsonObject.isNull("active_order") ? null : new ActiveOrder(jsonObject.getJSONObject("active_order"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
