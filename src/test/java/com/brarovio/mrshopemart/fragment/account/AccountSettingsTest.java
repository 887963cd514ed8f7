/*
 * Exercises AccountSettingAct against the local ShopServer in four areas: editing the address
 * through the place pickers, cancelling or requesting a role after a confirmation dialog, the role
 * buttons shown for given statuses, and the offline case. Before each screen starts, a test sets
 * the user's driver and partner statuses on the server and the partner flag in the "customjj"
 * preferences. Afterwards it reads the server's user record to see what was saved. The picker,
 * check and text helpers come from AddressFormTest.
 */
package com.brarovio.mrshopemart.fragment.account;

import static com.brarovio.mrshopemart.TestSupport.idleUntil;
import static com.brarovio.mrshopemart.TestSupport.idleUntilAnswered;
import static com.brarovio.mrshopemart.TestSupport.signIn;
import static com.brarovio.mrshopemart.fragment.useraddress.AddressFormTest.check;
import static com.brarovio.mrshopemart.fragment.useraddress.AddressFormTest.pick;
import static com.brarovio.mrshopemart.fragment.useraddress.AddressFormTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.TestSupport;
import com.brarovio.mrshopemart.act.act.AccountSettingAct;
import com.brarovio.mrshopemart.act.driver.DriverRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * This order fixes the digit positions used by shown(): driver register, driver cancel,
     * partner register, partner cancel. So "0100" means only the driver cancel button is visible.
     */
    private static final int[] BUTTONS = {R.id.driver_button, R.id.button_cancel, R.id.partner_button, R.id.button_partner_cancel};

    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        signIn("token-driver");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the screen with the given stored statuses and waits until the server's statuses are shown. */
    private AccountSettingAct started(int driverStatus, int partnerStatus, boolean partnerEnabled) throws Exception {
        // The server record is edited before the activity starts, so the screen's first load reads
        // these statuses.
        server.user("token-driver").put("driver_status", driverStatus).put("partner_status", partnerStatus);
        // commit() writes synchronously, so the flag is stored before setupActivity creates the
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("customjj", Context.MODE_PRIVATE).edit()
                .putBoolean("partner_enabled", partnerEnabled).commit();
        AccountSettingAct activity = Robolectric.setupActivity(AccountSettingAct.class);
        idleUntilAnswered();
        return activity;
    }

    /** Which role buttons show: 1 or 0 for each, in the order of BUTTONS. */
    private static String shown(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : BUTTONS) shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return shown.toString();
    }

    private static void confirm(Activity activity, int button) {
        // The tap must open an AlertDialog. Its positive button is then pressed, so the action is
        // confirmed and sent.
        activity.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editsTheAddressAndCancelsTheDriverAccount() throws Exception {
        AccountSettingAct activity = started(2, 0, false);
        assertEquals("0100", shown(activity));
        pick(activity, R.id.address_city_button, "Bogor");
        // Choosing a new city empties the district below it straight away, before any save.
        assertEquals("", text(activity, R.id.address_district));
        idleUntilAnswered();
        // Waiting for the answers leaves the role buttons as they were loaded at start.
        assertEquals("0100", shown(activity));
        pick(activity, R.id.address_district_button, "Tanah Sareal");
        check(activity);
        idleUntil(activity::isFinishing);
        // 121 is the district id the server stores for the picked place, which shows the edit
        // reached it.
        assertEquals(121, server.user("token-driver").getJSONObject("address").getInt("district_id"));

        // A fresh screen is started with the same statuses, because the first one finished after
        // saving.
        AccountSettingAct again = started(2, 0, false);
        confirm(again, R.id.button_cancel);
        idleUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("Your driver account is cancelled", ShadowToast.getTextOfLatestToast());
        // Cancelling sets driver status 0 on the server. The screen then returns RESULT_OK and
        // shows its toast.
        assertEquals(0, server.user("token-driver").getInt("driver_status"));
    }

    @Test
    public void offlineTheScreenOpensAndSavesNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, no address is loaded. The check therefore fails validation on
        // the empty province, nothing is sent, and the screen stays open.
        shadowOf(cm).setActiveNetworkInfo(null);
        AccountSettingAct activity = Robolectric.setupActivity(AccountSettingAct.class);
        check(activity);
        assertEquals("Province must not be empty", ((TextInputLayout) activity.findViewById(R.id.address_province_layout)).getError());
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theRoleButtonsFollowTheStoredStatuses() throws Exception {
        // Driver 0 and partner 0 with the flag on show both register buttons, "1010". Driver 1 and
        // partner 2 show only partner cancel, and driver 1 with partner 1 shows none. Driver 0 and
        // partner 2 with the flag off show only driver register, so no partner button appears
        // without the flag.
        assertEquals("1010", shown(started(0, 0, true)));
        assertEquals("0001", shown(started(1, 2, true)));
        assertEquals("0000", shown(started(1, 1, true)));
        assertEquals("1000", shown(started(0, 2, false)));

        // Storing is_driver and a driver id hides every role button, even with both statuses at 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("customjj", Context.MODE_PRIVATE).edit()
                .putBoolean("is_driver", true).putInt("driver_id", 7).commit();
        assertEquals("0000", shown(started(0, 0, false)));
    }

    @Test
    public void registeringOpensTheDriverFormAndSendsThePartnerRequest() throws Exception {
        AccountSettingAct activity = started(0, 0, true);
        activity.findViewById(R.id.driver_button).performClick();
        // The driver button opens the form directly with no dialog, unlike the partner button
        // below.
        assertEquals(DriverRegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        confirm(activity, R.id.partner_button);
        idleUntil(activity::isFinishing);
        // A partner_status of 1 on the server records the partner request.
        assertEquals(1, server.user("token-driver").getInt("partner_status"));
    }

    @Test
    public void aRefusalShowsItsMessageAndEnablesTheButtonAgain() throws Exception {
        AccountSettingAct activity = started(1, 2, true);
        // The server's record changes after the screen has loaded. The screen still offers partner
        // cancel, but the server now has nothing to cancel.
        server.user("token-driver").put("partner_status", 0);

        confirm(activity, R.id.button_partner_cancel);
        idleUntil(() -> "There is no partner account to cancel".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast, the button is usable again and the screen stays open.
        assertTrue(activity.findViewById(R.id.button_partner_cancel).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
