/*
 * Shows a driver's dashboard: vehicle details, an order-availability switch, a notification
 * ringtone choice and a map pin for the driver's last reported position. onCreateView builds the
 * ViewHolder, setupViews wires the controls, and fetchDriverInfo posts to the server and hands the
 * parsed Account to bindDriverInfo. For account status 2, bindDriverInfo calls
 * refreshDriverLocation, which sends the last known location through sendDriverLocation. Toggling
 * the switch or tapping the update button runs updateOrderStatus, which does the same through
 * sendDriverOrder. Both senders pin the coordinates the server returns with showLocationOnMap. The
 * three requests share the single request field, which onStop cancels, and the switch's enabled
 * state marks an order update that has not finished.
 */
package com.brarovio.mrshopemart.frg.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.act.ord.ordetact;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.Account;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfoFragment extends Fragment {
    private static final String TAG = DriverInfoFragment.class.getSimpleName();
    /**
     * Request code for the ringtone picker; onActivityResult matches it to tell the picker's
     * result apart from the order detail screen's.
     */
    private static int RINGTONE_REQUEST = 5;

    private View view;
    private ViewHolder views;

    private AppPreferences session;
    /**
     * Holds only the most recently queued of the three requests, because each sender overwrites
     * it. onStop can therefore cancel only that one, and onResume inspects only that one.
     */
    private StringRequest request;

    private Account driverInfo;
    /**
     * Created in setupViews and used by updateOrderStatus and refreshDriverLocation to read the
     * last known location.
     */
    FusedLocationProviderClient locationClient;

    private Boolean shouldReload = true;
    /**
     * Gates the switch listener so that only a change made after bindDriverInfo has finished posts
     * an order update. A checked state set while binding does not post one.
     */
    private Boolean hasDriverInfo = false;

    public DriverInfoFragment() {
        setHasOptionsMenu(true);
    }

    public static DriverInfoFragment newInstance() {
        return new DriverInfoFragment();
    }

    /**
     * Posts the session token, language, view uid and the location's coordinates. If the reply
     * carries result.account with both driver_lat and driver_lng, those values are pinned on the
     * map; network errors are only logged.
     */
    private void sendDriverLocation(final Location location) {
        final String requestTag = "update_account_driver_location";
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_DRIVER_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_RESPONSE, response));

                try {
                    // Parse response
                    JSONObject jResp = new JSONObject(response);
                    // Unlike sendDriverOrder, no error flag is read here. A missing result,
                    // account or coordinate simply leaves the map unchanged.
                    if (!jResp.isNull("result")) {
                        JSONObject jResult = jResp.getJSONObject("result");
                        if (!jResult.isNull("account")) {
                            JSONObject jAccount = jResult.getJSONObject("account");
                            if (!jAccount.isNull("driver_lat") && !jAccount.isNull("driver_lng")) {
                                showLocationOnMap(jAccount.getString("driver_lat"), jAccount.getString("driver_lng"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String err = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_ERROR, err));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                // getDisplayLanguage returns the language's name rendered in the device locale,
                // for example "English" on an en_US device, not the two-letter code "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                // Add account location based on current location
                if (location != null) {
                    params.put("driver_lat", String.valueOf(location.getLatitude()));
                    params.put("driver_lng", String.valueOf(location.getLongitude()));
                }

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, requestTag);
    }

    /**
     * driverOrder is "1" or "0", built from the switch by updateOrderStatus. On success the
     * reply's message is toasted and the returned coordinates are pinned; on a server error flag
     * the error message is logged and toasted.
     */
    private void sendDriverOrder(final String driverOrder, final Location location) {
        final String requestTag = "update_account_driver_order";
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_DRIVER_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jResp = new JSONObject(response);
                    // getBoolean throws JSONException if the error key is absent, which sends
                    // control to the catch block below; that block still restores the controls.
                    if (!jResp.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jResp.isNull("message")) {
                            String message = jResp.getString("message");
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }

                        // Show account location from response
                        if (!jResp.isNull("result")) {
                            JSONObject jResult = jResp.getJSONObject("result");
                            if (!jResult.isNull("account")) {
                                JSONObject jAccount = jResult.getJSONObject("account");
                                if (!jAccount.isNull("driver_lat") && !jAccount.isNull("driver_lng")) {
                                    showLocationOnMap(jAccount.getString("driver_lat"), jAccount.getString("driver_lng"));
                                }
                            }
                        }
                    } else {
                        String error_msg = jResp.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_ERROR, error_msg));
                        Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                    }

                    // The response, parse-failure and network-error paths each restore the update
                    // button and switch that updateOrderStatus locked. Each restore waits 2000 ms,
                    // so the controls stay locked for two seconds after any outcome.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            views.updateButton.setVisibility(View.VISIBLE);
                            views.orderSwitch.setEnabled(true);
                        }
                    }, 2000);
                } catch (JSONException e) {
                    e.printStackTrace();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            views.updateButton.setVisibility(View.VISIBLE);
                            views.orderSwitch.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String err = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_ERROR, err));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        views.updateButton.setVisibility(View.VISIBLE);
                        views.orderSwitch.setEnabled(true);
                    }
                }, 2000);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("driver_order", driverOrder);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                // Add account location based on current location
                if (location != null) {
                    params.put("driver_lat", String.valueOf(location.getLatitude()));
                    params.put("driver_lng", String.valueOf(location.getLongitude()));
                }

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, requestTag);
    }

    /**
     * Does nothing when either coordinate is null. Otherwise it shows the MapView, drives its
     * lifecycle by hand, and adds the marker once the map is ready.
     */
    private void showLocationOnMap(final String latitude, final String longitude) {
        // Make sure latitude and longitude is available
        if(latitude != null && longitude != null) {
            views.mapView.setVisibility(View.VISIBLE);

            Bundle mapViewBundle = new Bundle();
            // A MapView draws nothing until it has received onCreate and onResume. The empty
            // Bundle means no saved camera or map state is restored.
            views.mapView.onCreate(mapViewBundle);
            views.mapView.onResume();

            views.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Update map with current location pin
                    Double lat = Double.parseDouble(latitude);
                    Double lng = Double.parseDouble(longitude);
                    // Both strings come straight from the server JSON. Double.parseDouble turns
                    // "24.5" into 24.5 but throws NumberFormatException on text such as "abc", and
                    // nothing in this callback catches it.
                    LatLng location = new LatLng(lat, lng);
                    googleMap.addMarker(new MarkerOptions()
                            .position(location)
                            .title(getString(R.string.account_driver_map_marker))
                    );
                    // The zoom level comes from an integer resource, so changing it needs no code
                    // change.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            location,
                            getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)
                    ));

                    // setMyLocationEnabled needs a location permission. Without either fine or
                    // coarse permission the marker and camera move still happen, and only the
                    // my-location layer is skipped.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap.setMyLocationEnabled(true);
                }
            });
        }
    }

    /**
     * Must run after views exists and before loadDriverInfoIfOnline. The request parameters read
     * session, and bindDriverInfo's call to refreshDriverLocation uses locationClient.
     */
    private void setupViews() {
        hasDriverInfo = false;
        session = new AppPreferences(getActivity());
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Setup toolbar title
        int app_type = getResources().getInteger(R.integer.app_type);
        // app_type 1 shows the app name in the toolbar; any other value shows the driver-update
        // title.
        if (app_type == 1) {
            views.toolbarTitle.setText(getString(R.string.app_name));
        } else {
            views.toolbarTitle.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        // Setup order status switch
        views.orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs both for user taps and for bindDriverInfo's setChecked. The label always
                // follows the state, while the hasDriverInfo check keeps a checked state set by
                // binding from being posted.
                if (isChecked) {
                    views.orderSwitch.setText(getString(R.string.account_driver_form_order_active));
                } else {
                    views.orderSwitch.setText(getString(R.string.account_driver_form_order_inactive));
                }

                if (hasDriverInfo) {
                    updateOrderStatus();
                }
            }
        });
        // Attaching a listener does not fire it for the layout's initial checked state, so the
        // label is set once here by hand.
        if (views.orderSwitch.isChecked()) {
            views.orderSwitch.setText(getString(R.string.account_driver_form_order_active));
        } else {
            views.orderSwitch.setText(getString(R.string.account_driver_form_order_inactive));
        }

        // The icon color flag chooses between the black and white icon sets for both image
        // buttons.
        if (session.hasIconColorFlag()) {
            views.updateButton.setImageResource(R.drawable.ic_refresh_black);
            views.notificationButton.setImageResource(R.drawable.ic_notification_important_black);
        } else {
            views.updateButton.setImageResource(R.drawable.ic_refresh_white);
            views.notificationButton.setImageResource(R.drawable.ic_notification_important_white);
        }
        AppUtils.styleView(getContext(), views.notificationButton);

        // Setup ringtone picker
        final View.OnClickListener ringtonePicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.account_driver_notification_picker_title));
                // A null existing URI opens the notification-sound picker with no current sound
                // preselected. The picked sound returns to onActivityResult under
                // RINGTONE_REQUEST.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

                startActivityForResult(intent, RINGTONE_REQUEST);
            }
        };

        // Get saved notification ringtone
        String notificationUri = session.getDriverNotificationUri();
        // The saved title is shown only when a ringtone was stored and can still be found;
        // otherwise the text keeps its layout value.
        if (notificationUri != null) {
            Ringtone notificationRingtone = RingtoneManager.getRingtone(getContext(), Uri.parse(notificationUri));
            if (notificationRingtone != null) views.notificationText.setText(notificationRingtone.getTitle(getContext()));
        }

        // The icon and the text label open the same picker.
        views.notificationButton.setOnClickListener(ringtonePicker);
        views.notificationText.setOnClickListener(ringtonePicker);
    }

    /**
     * Called from onCreateView, after the order detail screen returns, and from onResume after a
     * cancelled load. When offline, it toasts and sends nothing.
     */
    private void loadDriverInfoIfOnline() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchDriverInfo();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * error false with an account binds the data. error false without an account finishes the host
     * activity with RESULT_OK. error true shows KEY_ERROR_MESSAGE.
     */
    private void fetchDriverInfo() {
        final String requestTag = "view_account_driver";
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_VIEW_ACCOUNT_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_RESPONSE, response));

                try {
                    // Declared final because the guide link's click listener reads guide_link from
                    // this object again at click time.
                    final JSONObject jResp = new JSONObject(response);
                    if (!jResp.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jResp.isNull("account")) {
                            JSONObject jData = jResp.getJSONObject("account");
                            // driverInfo is assigned before binding because bindDriverInfo reads
                            // it; onResume also treats a null driverInfo as a load that has not
                            // completed.
                            driverInfo = new Account(jData, 2);
                            bindDriverInfo();

                            // Show guide link
                            if (!jResp.isNull("guide_link") && jResp.getString("guide_link").length() > 0) {
                                AppUtils.styleView(getContext(), views.guideLinkText);

                                views.guideLinkText.setVisibility(View.VISIBLE);
                                views.guideLinkText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Open guide link
                                        try {
                                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(jResp.getString("guide_link")));
                                            startActivity(browser);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                views.guideLinkText.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Get the error message
                        String error_msg = jResp.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_ERROR, error_msg));
                        Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String err = error.getMessage();
                // A network failure here is only logged: no toast is shown, and the views keep
                // their layout values.
                Log.e(TAG, String.format("[%s][%s] %s", requestTag, AppUtils.LOG_ERROR, err));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, requestTag);
    }

    private void bindDriverInfo() {
        // Fills the vehicle line as "name (number)"; for example, vehicleName "Van" and
        // vehicleNumber "AB12" give "Van (AB12)".
        views.modelText.setText(String.format(Locale.getDefault(), "%s (%s)", driverInfo.vehicleName, driverInfo.vehicleNumber));
        // Reset here too, because on a reload after order detail it is already true: the server's
        // own value is shown, not posted back as an order update.
        hasDriverInfo = false;
        // driverOrder 1 checks the switch; any other value unchecks it.
        views.orderSwitch.setChecked(driverInfo.driverOrder == 1);

        // Show order switch and update button only for account status 2
        views.orderSwitch.setVisibility(View.INVISIBLE);
        views.updateButton.setVisibility(View.GONE);
        if (driverInfo.status == 2) {
            views.orderSwitch.setVisibility(View.VISIBLE);

            views.updateButton.setVisibility(View.VISIBLE);
            AppUtils.styleView(getContext(), views.updateButton);
            // Each bind replaces the previous click listener, so repeated reloads do not stack
            // listeners.
            views.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateOrderStatus();
                }
            });

            // The location is sent only for status 2; the map appears once the server answers with
            // coordinates.
            refreshDriverLocation();
        }

        // Setup active order link
        if (driverInfo.activeOrder != null) {
            views.orderActiveButton.setVisibility(View.VISIBLE);
            AppUtils.styleView(getContext(), views.orderActiveButton);
            // The account_driver_order_active string is used as a format pattern that takes the
            // active order's number.
            views.orderActiveButton.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active), driverInfo.activeOrder.number));
            views.orderActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), ordetact.class);
                    intent.putExtra(AppUtils.EXTRA_ORDER_MODE, 1);
                    // The order detail screen is started for a result; onActivityResult reloads
                    // driver info on REQUEST_ORDER_DETAIL whatever the result code.
                    intent.putExtra(AppUtils.EXTRA_ORDER_ID, driverInfo.activeOrder.id);
                    startActivityForResult(intent, AppUtils.REQUEST_ORDER_DETAIL);
                }
            });
        } else {
            views.orderActiveButton.setVisibility(View.INVISIBLE);
        }

        // vehicleType is used as an index into the vehicle_type array, so 0 picks its first entry.
        // A value past the array's end throws ArrayIndexOutOfBoundsException.
        views.typeText.setText(getResources().getStringArray(R.array.vehicle_type)[driverInfo.vehicleType]);

        // Set only at the very end, so that nothing this bind does to the switch is posted as an
        // order update.
        hasDriverInfo = true;
    }

    /**
     * Locks the update button and switch first. Only the path that waits for a location returns
     * early and keeps them locked; every other path falls through to the end and unlocks them.
     */
    private void updateOrderStatus() {
        views.updateButton.setVisibility(View.GONE);
        views.orderSwitch.setEnabled(false);

        // Need to validate form first
        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    // The value posted is the switch's state at this moment: checked sends "1",
                    // unchecked sends "0".
                    final String orderValue = (views.orderSwitch.isChecked() ? "1" : "0");

                    // Get current location
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The permission request is issued to the host activity. This call sends
                        // nothing; it toasts and falls through to unlock the controls.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, AppUtils.REQUEST_LOCATION_PERMISSION);
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    } else {
                        // getLastLocation is asynchronous, and an activity-scoped listener is
                        // removed when the activity stops. A reply that never arrives leaves the
                        // switch disabled, which onResume uses to retry.
                        locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    sendDriverOrder(orderValue, location);
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                    views.updateButton.setVisibility(View.VISIBLE);
                                    views.orderSwitch.setEnabled(true);
                                }
                            }
                        });

                        // Skips the unlock at the end so the controls stay locked until
                        // sendDriverOrder's callbacks or the null-location branch restore them.
                        return;
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }

        // Reached when validation fails, when offline, when logged out, or after requesting a
        // missing permission.
        views.updateButton.setVisibility(View.VISIBLE);
        views.orderSwitch.setEnabled(true);
    }

    /**
     * Sends the last known location without touching the controls. Being offline or logged out
     * makes it a silent no-op, a missing permission triggers a request, and a null fix shows a
     * toast.
     */
    private void refreshDriverLocation() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                // Get current location
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, AppUtils.REQUEST_LOCATION_PERMISSION);
                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();

                    return;
                }

                locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            sendDriverLocation(location);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Always returns true, so updateOrderStatus always goes on to the network check.
     */
    private Boolean validateForm() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The order detail branch ignores the result code, while the ringtone branch needs
        // RESULT_OK.
        if (requestCode == AppUtils.REQUEST_ORDER_DETAIL) {
            loadDriverInfoIfOnline();
        } else if (resultCode == Activity.RESULT_OK && requestCode == RINGTONE_REQUEST) {
            Uri resultUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // "None" in the picker returns no uri
            if (resultUri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), resultUri);
                views.notificationText.setText(ringtone.getTitle(getContext()));

                // Saved as the URI's string form; setupViews reads it back with
                // getDriverNotificationUri and parses it into a Uri.
                session.saveDriverNotificationUri(resultUri.toString());
                Toast.makeText(getContext(), getString(R.string.account_driver_notification_done), Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        shouldReload = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driver_info_dashboard, container, false);
        // The ViewHolder needs the activity because the toolbar title lives in the host's layout,
        // not in this fragment's view.
        views = new ViewHolder(view, getActivity());
        view.setTag(views);

        // setupViews must come before the load, since the load's parameters read the session it
        // creates.
        setupViews();

        // Load driver info if device is online
        loadDriverInfoIfOnline();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shouldReload = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The switch stays disabled while an order update is under way. One that onStop cancelled,
        // or whose location never came, is sent again, and so is a driver info load.
        if (!views.orderSwitch.isEnabled()) {
            updateOrderStatus();
        } else if (driverInfo == null && request != null && request.isCanceled()) {
            loadDriverInfoIfOnline();
        }
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers no response, so callbacks for this request cannot
        // touch views after the fragment stops; onResume sends a cancelled order update or load
        // again.
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    /**
     * Looks up every view once after inflation so the callbacks can reach them through the fields,
     * without repeated findViewById calls.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final TextView modelText;
        public final Switch orderSwitch;
        public final ImageButton updateButton;
        public final Button orderActiveButton;
        public final TextView typeText;
        public final TextView guideLinkText;
        public final ImageButton notificationButton;
        public final TextView notificationText;
        public final MapView mapView;

        public ViewHolder(View view, Activity activity) {
            // Taken from the activity, because the toolbar belongs to the host layout; the
            // remaining views come from the fragment's inflated view.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            modelText = view.findViewById(R.id.driver_model);
            orderSwitch = view.findViewById(R.id.driver_order);
            updateButton = view.findViewById(R.id.button_update);
            orderActiveButton = view.findViewById(R.id.driver_order_active);
            typeText = view.findViewById(R.id.driver_type);
            guideLinkText = view.findViewById(R.id.driver_guide_link);
            notificationButton = view.findViewById(R.id.driver_notification);
            notificationText = view.findViewById(R.id.driver_notification_text);
            mapView = view.findViewById(R.id.map_view);
        }
    }
}
