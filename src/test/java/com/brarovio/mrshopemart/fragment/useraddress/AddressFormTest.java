/*
 * Tests the address form, AddressUpdActivity, against the local ShopServer, and provides the
 * static helpers pick, check and text that the other screen tests reuse. A place is chosen in four
 * steps: tap a button that shows a PlaceFragment in R.id.container, wait for its list to fill, tap
 * the row with the given name, and wait for the fragment to leave. The toolbar check item runs
 * validation and then the save. Results are read from field errors, toasts, whether the activity
 * finishes, and the server's stored user record.
 */
package com.brarovio.mrshopemart.fragment.useraddress;

import static com.brarovio.mrshopemart.TestSupport.idleUntil;
import static com.brarovio.mrshopemart.TestSupport.idleUntilAnswered;
import static com.brarovio.mrshopemart.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.TestSupport;
import com.brarovio.mrshopemart.act.usr.AddressUpdActivity;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.model.AddressModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AddressFormTest {
    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Picks the place named in the picker that the button opens; the form then shows it. */
    public static void pick(AppCompatActivity activity, int button, String name) throws Exception {
        activity.findViewById(button).performClick();
        // The list fills only after the picker's own request is answered. Waiting for a non-empty
        // count therefore covers both the fragment transaction and the load.
        idleUntil(() -> picker(activity) != null && ((ListView) picker(activity).getView()).getCount() > 0);
        ListView list = (ListView) picker(activity).getView();
        // Every row equal to the name is clicked. If no row matches, nothing is clicked and the
        // wait below fails after ten seconds.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) list.performItemClick(null, i, i);
        }
        // The picker closing shows that the form has taken the choice.
        idleUntil(() -> picker(activity) == null);
    }

    private static Fragment picker(AppCompatActivity activity) {
        // This returns null both when the container is empty and when it holds something other
        // than a picker.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return shown instanceof PlaceFragment ? shown : null;
    }

    /** Taps the toolbar's check item, which the form handles. */
    public static MenuItem check(Activity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is inflated after the views, so the check item may not exist right
        // after setup.
        idleUntil(() -> toolbar.getMenu().findItem(R.id.check) != null);
        MenuItem item = toolbar.getMenu().findItem(R.id.check);
        // The item's action runs the same way a tap does. The item is returned so tests can check
        // afterwards whether it is enabled.
        toolbar.getMenu().performIdentifierAction(R.id.check, 0);
        return item;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AddressUpdActivity loaded() throws Exception {
        // Waiting until the full name shows "Dewi Lestari" confirms the server's answer for this
        // token has been applied to the form.
        signIn("token-driver");
        AddressUpdActivity activity = Robolectric.setupActivity(AddressUpdActivity.class);
        idleUntil(() -> text(activity, R.id.address_name).equals("Dewi Lestari"));
        return activity;
    }

    @Test
    public void editsAndSavesTheAddressThroughThePickers() throws Exception {
        AddressUpdActivity activity = loaded();
        assertEquals("081234567890", text(activity, R.id.address_phone_number));
        assertEquals("West Java", text(activity, R.id.address_province));

        pick(activity, R.id.address_province_button, "Bali");
        assertEquals("Bali", text(activity, R.id.address_province));
        // Choosing a new province empties the city below it.
        assertEquals("", text(activity, R.id.address_city));
        pick(activity, R.id.address_city_button, "Gianyar");
        pick(activity, R.id.address_district_button, "Ubud");
        assertEquals("Gianyar", text(activity, R.id.address_city));
        assertEquals("Ubud", text(activity, R.id.address_district));

        check(activity);
        idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject stored = server.user("token-driver").getJSONObject("address");
        // 221 is the id the server keeps for the picked district. The untouched full name is sent
        // as it was loaded.
        assertEquals(221, stored.getInt("district_id"));
        assertEquals("Dewi Lestari", stored.getString("full_name"));
    }

    @Test
    public void invalidFieldsShowTheirErrorsAndSendNothing() throws Exception {
        AddressUpdActivity activity = loaded();
        ((TextView) activity.findViewById(R.id.address_name)).setText("");
        ((TextView) activity.findViewById(R.id.address_phone_number)).setText("0812");

        // An empty name and a four-character phone number each set their layout's error. The
        // address field, left as loaded, gets none, and the item stays enabled.
        MenuItem item = check(activity);
        assertEquals("Full name must not be empty", ((TextInputLayout) activity.findViewById(R.id.address_name_layout)).getError());
        assertEquals("Phone number needs at least 8 characters", ((TextInputLayout) activity.findViewById(R.id.address_phone_number_layout)).getError());
        assertNull(((TextInputLayout) activity.findViewById(R.id.address_address_layout)).getError());
        assertTrue(item.isEnabled());
        // After waiting, the stored phone number is still the loaded one, so the invalid form
        // changed nothing on the server.
        idleUntilAnswered();
        assertFalse(activity.isFinishing());
        assertEquals("081234567890", server.user("token-driver").getJSONObject("address").getString("phone_number"));
    }

    @Test
    public void aRefusalShowsItsMessageAndEnablesTheItemAgain() throws Exception {
        AddressUpdActivity activity = loaded();
        // The server's token for this user no longer matches the one the app sends, so the save is
        // refused with a session message.
        server.user("token-driver").put("token", "token-revoked");

        MenuItem item = check(activity);
        idleUntil(() -> "Your session has ended, please sign in again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(item.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSignedOutSessionIsToldToSignIn() throws Exception {
        AddressUpdActivity activity = loaded();
        // With the session cleared, the check stops before any request, and the not-signed-in
        // toast appears with no idling.
        new AppPreferences(activity).clearSession();

        check(activity);
        assertEquals(activity.getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aUserWithoutAnAddressClosesTheForm() throws Exception {
        // This user has no address on the server, so the form finishes on its own with RESULT_OK.
        signIn("token-shopper");
        AddressUpdActivity activity = Robolectric.setupActivity(AddressUpdActivity.class);
        idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void offlineTheFormOpensAndSaysSo() throws Exception {
        signIn("token-driver");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the form opens empty with the no-connection toast, and the check fails
        // validation locally.
        shadowOf(cm).setActiveNetworkInfo(null);
        AddressUpdActivity activity = Robolectric.setupActivity(AddressUpdActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        idleUntil(() -> toolbar.getMenu().findItem(R.id.check) != null);
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.address_name));

        check(activity);
        assertEquals("Province must not be empty", ((TextInputLayout) activity.findViewById(R.id.address_province_layout)).getError());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPickerOpenedBeforeTheAddressCameLoadsItOnReturn() throws Exception {
        signIn("token-driver");
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Stopping the queue holds the address load, so it is still pending while the province
        // picker is shown.
        queue.stop();
        AddressUpdActivity activity = Robolectric.setupActivity(AddressUpdActivity.class);
        activity.findViewById(R.id.address_province_button).performClick();
        // The picker must be on screen before the queue restarts and the answer arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        queue.start();
        // Popping back returns to the form, which must then show the address that arrived while
        // the picker covered it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idleUntil(() -> text(activity, R.id.address_name).equals("Dewi Lestari"));
    }

    @Test
    public void pickingAPlaceClearsOnlyThePlacesBelowAChangedOne() throws Exception {
        // The starting place is West Java, Bandung, Coblong, with ids 1, 11 and 111.
        AddressModel address = new AddressModel(new JSONObject(
                "{province_id:1,province_name:'West Java',city_id:11,city_name:'Bandung',district_id:111,district_name:'Coblong'}"), 0);
        // Picking the same province id again keeps everything below it, so the district stays 111.
        new ProvinceFragment().pick(address, 1, "West Java");
        assertEquals(111, address.districtId);
        // A new city keeps the province above it but sets the district id to -1 and its name to
        // null.
        new CityFragment().pick(address, 12, "Bogor");
        assertEquals(1, address.provinceId);
        assertEquals(-1, address.districtId);
        assertNull(address.districtName);
        // A new province clears the city the same way, with id -1 and a null name.
        new ProvinceFragment().pick(address, 2, "Bali");
        assertEquals(-1, address.cityId);
        assertNull(address.cityName);
    }
}
