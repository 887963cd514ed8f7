/*
 * Opens DriverInfoFragment under the toolbar of HostActivity and keeps no state of its own.
 */
package com.brarovio.mrshopemart.act.driver;

import android.support.v4.app.Fragment;

import com.brarovio.mrshopemart.act.HostActivity;
import com.brarovio.mrshopemart.frg.driver.DriverInfoFragment;

/**
 * Hosts the driver dashboard.
 */
public class DriverInfoActivity extends HostActivity {
    @Override
    protected Fragment createFragment() {
        return DriverInfoFragment.newInstance();
    }
}
