/*
 * Lists the cities of address.provinceId and writes the tapped one onto the shared address.
 */
package com.brarovio.mrshopemart.fragment.useraddress;

import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.AddressModel;

import java.util.Map;

/**
 * Picks a city of the chosen province; a new city clears the district.
 */
public class CityFragment extends PlaceFragment {
    @Override
    protected String listUrl() {
        return AppUtils.URL_VIEW_CITY;
    }

    @Override
    protected void addParentParam(Map<String, String> params, AddressModel address) {
        params.put("province", String.valueOf(address.provinceId));
    }

    @Override
    protected void pick(AddressModel address, int id, String name) {
        // Only a different city clears the district; tapping the current city again, e.g. id 7
        // over cityId 7, keeps the district.
        if (id != address.cityId) {
            address.districtId = -1;
            address.districtName = null;
        }
        address.cityId = id;
        address.cityName = name;
    }
}
