package com.brarovio.mrshopemart.act.ord;

import android.support.v7.app.AppCompatActivity;

/**
 * Its screen is not in this source; declared so that the intents that open it resolve.
 */
public class ordcpact extends AppCompatActivity {
}
