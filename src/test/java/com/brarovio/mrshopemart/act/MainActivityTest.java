/*
 * Checks that MainActivity builds its menu for a signed-in driver and that each menu button starts
 * its screen. It also checks that the menu still shows after the server is stopped, and that it
 * survives re-creation. A second test starts with nothing stored and expects no menu at all. The
 * menu is read as the first child of component_view, with the title at index 0 and one button per
 * item after it.
 */
package com.brarovio.mrshopemart.act;

import static com.brarovio.mrshopemart.TestSupport.idleUntilAnswered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.TestSupport;
import com.brarovio.mrshopemart.act.act.AccountSettingAct;
import com.brarovio.mrshopemart.act.driver.DriverInfoActivity;
import com.brarovio.mrshopemart.act.usr.AddressUpdActivity;
import com.brarovio.mrshopemart.hlp.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The menu's views: its title, then one button per item. */
    private static ViewGroup menu(MainActivity activity) {
        ViewGroup component = activity.findViewById(R.id.component_view);
        // This returns null both when there is no component_view and when it has no children. The
        // second test relies on that.
        return component == null ? null : (ViewGroup) component.getChildAt(0);
    }

    @Test
    public void showsTheServersMenuAndOpensEachScreen() throws Exception {
        ShopServer server = TestSupport.startServer();
        TestSupport.signIn("token-driver");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleUntilAnswered();
        // The server is stopped once the first load is answered, so the next activity must build
        // its menu without it.
        server.stop();

        ViewGroup menu = menu(activity);
        assertEquals("My account", ((TextView) menu.getChildAt(0)).getText().toString());
        Class<?>[] screens = {AccountSettingAct.class, AddressUpdActivity.class, DriverInfoActivity.class};
        // Button i + 1 matches screens[i] because child 0 is the title. For example, i = 2 clicks
        // child 3 and expects DriverInfoActivity.
        for (int i = 0; i < screens.length; i++) {
            menu.getChildAt(i + 1).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        MainActivity offline = Robolectric.setupActivity(MainActivity.class);
        idleUntilAnswered();
        // Child 3 is the third button, the same one that opened DriverInfoActivity above.
        assertEquals("Driver dashboard", ((TextView) menu(offline).getChildAt(3)).getText().toString());

        // A menu that the system re-creates, as on rotation, keeps its items and its taps
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntilAnswered();
        // With the queue stopped, the re-created activity gets no new answer. The item it taps
        // must therefore come from what the activity kept.
        AppController.getInstance().getRequestQueue().stop();
        controller.recreate();
        menu(controller.get()).getChildAt(3).performClick();
        assertEquals(DriverInfoActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAStoredAppViewNoMenuShows() throws Exception {
        // No server runs in this test, so any request fails. Failed requests still count as
        // finished, so idleUntilAnswered returns.
        TestSupport.trackRequests();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleUntilAnswered();
        assertNull(menu(activity));
    }
}
