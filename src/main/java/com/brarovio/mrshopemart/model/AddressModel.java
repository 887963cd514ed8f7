/*
 * Parses the user's name, phone, free-text address, and the province, city and district each as an
 * id with its name.
 */
package com.brarovio.mrshopemart.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's address, built from the server's user_address object. A place the server
 * gives no id for keeps id -1 and name null.
 */
public class AddressModel {
    public String fullName;
    public String phoneNumber;
    public String address;
    /**
     * -1 marks an unset place; the place pickers compare against it and reset to it.
     */
    public int provinceId = -1;
    public String provinceName;
    public int cityId = -1;
    public String cityName;
    public int districtId = -1;
    public String districtName;

    /**
     * Modes 0 and 1 parse identically; any other mode leaves every field unset.
     */
    public AddressModel(JSONObject jsonObject, int mode) {
        switch (mode) {
            case 0:
            case 1:
                try {
                    // Each text field becomes null when its key is missing or JSON null, instead
                    // of throwing.
                    this.fullName     = jsonObject.isNull("full_name") ? null : jsonObject.getString("full_name");
                    this.phoneNumber  = jsonObject.isNull("phone_number") ? null : jsonObject.getString("phone_number");
                    this.address      = jsonObject.isNull("address") ? null : jsonObject.getString("address");
                    // The id decides whether a place is read, and its name must then be present:
                    // province_id 3 with no province_name sets provinceId 3, throws, and leaves
                    // city and district at -1.
                    if (!jsonObject.isNull("province_id")) {
                        this.provinceId   = jsonObject.getInt("province_id");
                        this.provinceName = jsonObject.getString("province_name");
                    }
                    // A null city_id keeps the default -1 even when a city_name is sent, so that
                    // name is dropped.
                    if (!jsonObject.isNull("city_id")) {
                        this.cityId   = jsonObject.getInt("city_id");
                        this.cityName = jsonObject.getString("city_name");
                    }
                    if (!jsonObject.isNull("district_id")) {
                        this.districtId   = jsonObject.getInt("district_id");
                        this.districtName = jsonObject.getString("district_name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
