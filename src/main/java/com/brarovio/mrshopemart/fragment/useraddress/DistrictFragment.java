/*
 * Lists the districts of address.cityId; a district is the lowest level, so picking one clears
 * nothing.
 */
package com.brarovio.mrshopemart.fragment.useraddress;

import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.AddressModel;

import java.util.Map;

/**
 * Picks a district of the chosen city.
 */
public class DistrictFragment extends PlaceFragment {
    @Override
    protected String listUrl() {
        return AppUtils.URL_VIEW_DISTRICT;
    }

    @Override
    protected void addParentParam(Map<String, String> params, AddressModel address) {
        // With no city picked this posts -1, the unset id.
        params.put("city", String.valueOf(address.cityId));
    }

    @Override
    protected void pick(AddressModel address, int id, String name) {
        address.districtId = id;
        address.districtName = name;
    }
}
