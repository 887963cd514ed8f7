/*
 * Checks AppPreferences on Robolectric's application in three ways. A saved token signs in and can
 * be read back through a new instance. Clearing the session signs out. The icon colour flag holds
 * for only one combination of arguments.
 */
package com.brarovio.mrshopemart.hlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aSavedTokenLogsInAndClearingLogsOut() {
        prefs.saveUserToken("token-driver");
        assertTrue(prefs.isLoggedIn());
        // A separate instance reads the same token, so it is kept in storage rather than in the
        // object.
        assertEquals("token-driver", new AppPreferences(RuntimeEnvironment.getApplication()).getUserToken());

        prefs.clearSession();
        assertFalse(prefs.isLoggedIn());
        // After clearing, the token reads back as "-" rather than empty.
        assertEquals("-", prefs.getUserToken());
    }

    @Test
    public void blackIconsOnlyForAPremiumLayoutWithFlagOne() {
        // The flag turns on only with true as the fourth argument and 1 as the last. Either one
        // alone leaves it off.
        prefs.saveLayoutColors(0, 0, 0, false, 0, 1);
        assertFalse(prefs.hasIconColorFlag());
        prefs.saveLayoutColors(0, 0, 0, true, 0, 2);
        assertFalse(prefs.hasIconColorFlag());
        prefs.saveLayoutColors(0, 0, 0, true, 0, 1);
        assertTrue(prefs.hasIconColorFlag());
    }
}
