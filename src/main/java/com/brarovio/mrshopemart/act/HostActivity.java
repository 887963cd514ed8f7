/*
 * Sets the toolbar layout as the screen, hides the action bar's own title, and puts the fragment
 * from createFragment into the container on a fresh start; subclasses can swap in another fragment
 * later through showFragment.
 */
package com.brarovio.mrshopemart.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.brarovio.mrshopemart.R;

/**
 * A screen of one fragment under a toolbar whose title is the TextView toolbar_title.
 */
public abstract class HostActivity extends AppCompatActivity {
    /**
     * The fragment put into the container on first create, or null for none.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_host);
        // getSupportActionBar returns this toolbar only after this call, so the order of these two
        // lines matters.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Fragment fragment = createFragment();
        // After a recreation the fragment manager restores the earlier fragment, so adding again
        // would stack a second copy; createFragment is still called and its result dropped.
        if (savedInstanceState == null && fragment != null) {
            showFragment(fragment);
        }
    }

    protected void showFragment(Fragment fragment) {
        // Replace rather than add, so one fragment fills the container; this transaction is not
        // put on the back stack and is applied after the commit, not at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
