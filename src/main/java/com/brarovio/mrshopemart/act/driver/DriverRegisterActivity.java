package com.brarovio.mrshopemart.act.driver;

import android.support.v7.app.AppCompatActivity;

/**
 * Its screen is not in this source; declared so that the intents that open it resolve.
 */
public class DriverRegisterActivity extends AppCompatActivity {
}
