/*
 * Opens MyUserAddressFragment and holds the user's address in a field, so PlaceFragment can read
 * and change it through getUserAddress.
 */
package com.brarovio.mrshopemart.act.act;

import android.support.v4.app.Fragment;

import com.brarovio.mrshopemart.act.HostActivity;
import com.brarovio.mrshopemart.fragment.account.MyUserAddressFragment;
import com.brarovio.mrshopemart.model.AddressModel;

/**
 * Hosts the account settings; keeps the loaded address for the place pickers.
 */
public class AccountSettingAct extends HostActivity {
    /**
     * Null until setUserAddress runs; as a plain field it is not kept in the saved state, so it is
     * null again after recreation.
     */
    private AddressModel userAddress;

    @Override
    protected Fragment createFragment() {
        return MyUserAddressFragment.newInstance();
    }

    public void setUserAddress(AddressModel userAddress) {
        this.userAddress = userAddress;
    }

    public AddressModel getUserAddress() {
        return userAddress;
    }
}
