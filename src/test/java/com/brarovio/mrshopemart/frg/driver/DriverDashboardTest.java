/*
 * Tests the driver dashboard, DriverInfoActivity, against the local ShopServer. The server's
 * "driver" object for the user is kept in a field, and the tests read it after requests to see
 * what was recorded. Setup grants fine location, enables GPS and delivers one location at -6.9,
 * 107.6, which the screen sends to the server and marks on the map. The tests cover the order
 * switch and its two-second lockout, opening the active order and reloading on return, requests
 * cut off by leaving, the notification tone, an inactive account, and the offline case.
 */
package com.brarovio.mrshopemart.frg.driver;

import static com.brarovio.mrshopemart.TestSupport.idleUntil;
import static com.brarovio.mrshopemart.TestSupport.idleUntilAnswered;
import static com.brarovio.mrshopemart.TestSupport.signIn;
import static com.brarovio.mrshopemart.fragment.useraddress.AddressFormTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.android.volley.RequestQueue;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.TestSupport;
import com.brarovio.mrshopemart.act.driver.DriverInfoActivity;
import com.brarovio.mrshopemart.act.ord.ordetact;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.hlp.AppUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class DriverDashboardTest {
    private ShopServer server;
    private JSONObject driver;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The same object is read after the screen's requests, so its fields show what the server
        // stored.
        driver = server.user("token-driver").getJSONObject("driver");
        signIn("token-driver");
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted and GPS enabled before any screen starts, so the screen can
        // read a location as it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.9);
        fix.setLongitude(107.6);
        fix.setTime(System.currentTimeMillis());
        // The simulated location is given to the location manager before the activity asks for
        // one.
        shadowOf(locationManager).simulateLocation(fix);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static DriverInfoActivity started() throws Exception {
        DriverInfoActivity activity = Robolectric.setupActivity(DriverInfoActivity.class);
        // Waiting for every request covers both the driver load and the location the screen sends.
        idleUntilAnswered();
        return activity;
    }

    private static GoogleMap map(Activity activity) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(map::set);
        // The reference is read right after getMapAsync returns, so the callback must have run
        // within that call. Otherwise this returns null.
        return map.get();
    }

    @Test
    public void showsTheAccountSendsTheLocationAndSwitchesOrders() throws Exception {
        DriverInfoActivity activity = started();
        assertEquals("Honda Beat (B 1234 XY)", text(activity, R.id.driver_model));
        assertEquals("Motorcycle", text(activity, R.id.driver_type));
        Switch orderSwitch = activity.findViewById(R.id.driver_order);
        assertTrue(orderSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_update).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driver_guide_link).getVisibility());

        // The location's latitude reached the server as the string "-6.9".
        assertEquals("-6.9", driver.getString("driver_lat"));
        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals(107.6, map.getMarkers().get(0).getPosition().longitude, 0);
        assertEquals(-6.9, map.getCameraTarget().latitude, 0);
        // There is one marker at the location, and the camera is centred on it at zoom 15.
        assertEquals(15, map.getCameraZoom(), 0);
        assertTrue(map.isMyLocationEnabled());

        // Turning the switch off sends the new order status. After the answer the switch is
        // disabled, and it is enabled again once two seconds of looper time have passed.
        orderSwitch.setChecked(false);
        idleUntilAnswered();
        assertEquals("Your order status is updated", ShadowToast.getTextOfLatestToast());
        assertEquals(0, driver.getInt("driver_order"));
        assertFalse(orderSwitch.isEnabled());
        // idleFor moves the looper clock forward two seconds without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(orderSwitch.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_update).getVisibility());

        assertEquals("Active order ORD-1024", text(activity, R.id.driver_order_active));
        activity.findViewById(R.id.driver_order_active).performClick();
        // The active order is opened for a result, with order id 501 in the intent.
        Intent order = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ordetact.class.getName(), order.getComponent().getClassName());
        assertEquals(501, order.getIntExtra(AppUtils.EXTRA_ORDER_ID, 0));
        // The vehicle is changed on the server before the result comes back. The new plate on
        // screen then shows that even a cancelled return reloads the driver data.
        driver.put("vehicle_number", "B 5678 XY");
        shadowOf(activity).receiveResult(order, Activity.RESULT_CANCELED, null);
        idleUntilAnswered();
        assertEquals("Honda Beat (B 5678 XY)", text(activity, R.id.driver_model));
    }

    @Test
    public void aLoadOrOrderUpdateCutOffByLeavingIsSentOnReturn() throws Exception {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // With the queue stopped, the load sent at setup is still pending through pause and stop.
        // The screen must still show the driver once it is resumed with the queue running again.
        queue.stop();
        ActivityController<DriverInfoActivity> controller = Robolectric.buildActivity(DriverInfoActivity.class).setup();
        controller.pause().stop();
        queue.start();
        controller.restart().resume();
        idleUntilAnswered();
        assertEquals("Honda Beat (B 1234 XY)", text(controller.get(), R.id.driver_model));

        Switch orderSwitch = controller.get().findViewById(R.id.driver_order);
        // The same holds for the order switch: its update is held across stop and restart, and the
        // server ends with driver_order 0.
        queue.stop();
        orderSwitch.setChecked(false);
        controller.pause().stop();
        queue.start();
        controller.restart().resume();
        idleUntilAnswered();
        assertEquals(0, driver.getInt("driver_order"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The two-second lockout still ends after a request that was held across stop and restart.
        assertTrue(orderSwitch.isEnabled());
    }

    @Test
    public void aPickedToneIsShownAndStored() throws Exception {
        // No media info is registered for this stored URI, unlike the tone picked below, and the
        // label shows the default text.
        new AppPreferences(RuntimeEnvironment.getApplication()).saveDriverNotificationUri("content://media/internal/audio/media/404");
        DriverInfoActivity activity = started();
        assertEquals(activity.getString(R.string.account_driver_notification_default), text(activity, R.id.driver_notification_text));
        activity.findViewById(R.id.driver_notification).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/42");
        // Registering media info for the picked URI lets ShadowMediaPlayer load it. The label then
        // shows the URI's last segment, "42".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The pick comes back as a result carrying EXTRA_RINGTONE_PICKED_URI. It is then stored,
        // confirmed by a toast, and shown.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), new AppPreferences(activity).getDriverNotificationUri());
        assertEquals(activity.getString(R.string.account_driver_notification_done), ShadowToast.getTextOfLatestToast());
        assertEquals("42", text(activity, R.id.driver_notification_text));
    }

    @Test
    public void anInactiveAccountShowsNoControlsAndSendsNoLocation() throws Exception {
        // With status 1 and no active order, the switch and order text are invisible and the
        // update button is gone. No location is sent, so driver_lat stays null.
        driver.put("status", 1).put("active_order", JSONObject.NULL);
        server.user("token-driver").put("driver", driver);
        DriverInfoActivity activity = started();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.driver_order).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_update).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.driver_order_active).getVisibility());
        assertTrue(driver.isNull("driver_lat"));
    }

    @Test
    public void offlineNothingIsSent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the screen shows the no-connection toast and empty fields, and sends no
        // location.
        shadowOf(cm).setActiveNetworkInfo(null);
        DriverInfoActivity activity = started();
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.driver_model));
        assertTrue(driver.isNull("driver_lat"));
    }
}
