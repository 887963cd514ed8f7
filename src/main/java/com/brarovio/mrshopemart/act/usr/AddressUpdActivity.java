/*
 * Opens UserAddressFragment and holds one AddressModel that the place lists change in place
 * through getAddress.
 */
package com.brarovio.mrshopemart.act.usr;

import android.support.v4.app.Fragment;

import com.brarovio.mrshopemart.act.HostActivity;
import com.brarovio.mrshopemart.fragment.useraddress.UserAddressFragment;
import com.brarovio.mrshopemart.model.AddressModel;

/**
 * Hosts the address form; keeps the loaded address for the place pickers.
 */
public class AddressUpdActivity extends HostActivity {
    /**
     * Null until setAddress runs, and again after recreation, since it is not kept in the saved
     * state.
     */
    private AddressModel address;

    @Override
    protected Fragment createFragment() {
        return new UserAddressFragment();
    }

    public void setAddress(AddressModel address) {
        this.address = address;
    }

    public AddressModel getAddress() {
        return address;
    }
}
