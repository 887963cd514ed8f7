/*
 * Lists every province and writes the tapped one onto the shared address.
 */
package com.brarovio.mrshopemart.fragment.useraddress;

import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.AddressModel;

import java.util.Map;

/**
 * Picks the province; a new province clears the city and the district.
 */
public class ProvinceFragment extends PlaceFragment {
    @Override
    protected String listUrl() {
        return AppUtils.URL_VIEW_PROVINCE;
    }

    /**
     * Provinces have no parent, so only the token and the language are posted.
     */
    @Override
    protected void addParentParam(Map<String, String> params, AddressModel address) {
    }

    @Override
    protected void pick(AddressModel address, int id, String name) {
        // A different province invalidates the old city and district, so both go back to -1 and
        // null; picking the same province again keeps them.
        if (id != address.provinceId) {
            address.cityId = -1;
            address.cityName = null;
            address.districtId = -1;
            address.districtName = null;
        }
        address.provinceId = id;
        address.provinceName = name;
    }
}
