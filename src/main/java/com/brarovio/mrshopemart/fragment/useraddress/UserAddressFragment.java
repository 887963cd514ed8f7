/*
 * Loads the signed-in user's saved address from a server, shows it in a form with name, phone,
 * address, province, city and district fields, and posts edits back. onCreateView binds the views
 * and, on the first creation only, starts the fetch. A successful fetch fills the AddressModel
 * held in address and passes it to an AddressUpdActivity host. The check menu item runs validation
 * and then the update POST, which finishes the activity with RESULT_OK on success. One request
 * field lets onStop cancel whichever call is in flight, and onResume either restarts a cancelled
 * fetch or redraws the place fields.
 */
package com.brarovio.mrshopemart.fragment.useraddress;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.act.usr.AddressUpdActivity;
import com.brarovio.mrshopemart.model.AddressModel;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.hlp.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives in R.id.container, where the picker fragments replace it and come back through the back
 * stack, so onCreateView can run several times on one instance.
 */
public class UserAddressFragment extends Fragment {
    private static final String TAG = UserAddressFragment.class.getSimpleName();

    /**
     * Also carries views as its tag, set in onCreateView.
     */
    private View rootView;
    /**
     * Rebuilt on every onCreateView, so listeners are bound again to the new widgets each time the
     * view is recreated.
     */
    private UserAddressFormViews views;

    /**
     * Assigned only in startLoad; onCreateOptionsMenu and both request bodies read it, so they
     * rely on startLoad having run first.
     */
    private AppPreferences userSession;
    /**
     * Stays null until a fetch returns a non-null user_address; validateForm treats null as no
     * place chosen.
     */
    private AddressModel address;

    /**
     * True on construction and again after onDestroy; onCreateView clears it, so the fetch runs
     * once per instance rather than on every view recreation after a picker pops.
     */
    private Boolean firstLoad = true;
    /**
     * Holds only the latest request, so a new fetch or update replaces the reference that onStop
     * would cancel.
     */
    private StringRequest request;

    /**
     * Without this flag the check item would not be inflated and onOptionsItemSelected would never
     * reach this fragment.
     */
    public UserAddressFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Disables the item first so repeated taps cannot queue duplicate updates; every failing check
     * falls through to the re-enable at the end.
     */
    private void submitAddress(final MenuItem item) {
        item.setEnabled(false);
        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (userSession.isLoggedIn()) {
                    // validateForm returns false when address is null, so reaching here means
                    // address is loaded and its ids can be read.
                    sendUpdate(
                            item,
                            views.nameField.getText().toString(),
                            views.phoneField.getText().toString(),
                            views.addressField.getText().toString(),
                            String.valueOf(address.provinceId),
                            String.valueOf(address.cityId),
                            String.valueOf(address.districtId)
                    );
                    // The item is re-enabled by the request callbacks
                    return;
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        item.setEnabled(true);
    }

    /**
     * The String parameter named address shadows the field, so inside getParams the "address"
     * entry is the typed text, not the model.
     */
    private void sendUpdate(final MenuItem item, final String fullName, final String phoneNumber, final String address, final String province, final String city, final String district) {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_MY_USER_ADDRESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_my_user_address", AppUtils.LOG_RESPONSE, response));
                        try {
                            // A JSONException covers both unparseable bodies and a missing error
                            // or message key; either way the item is re-enabled below.
                            JSONObject jsonResponse = new JSONObject(response);

                            // A false error flag means the request succeeded
                            if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                                // RESULT_OK tells the starting activity the address was saved, and
                                // finish closes this screen.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMsg = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_my_user_address", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures land here; the user sees no toast, only the
                        // re-enabled item.
                        Log.e(TAG, String.format("[%s][%s] %s", "update_my_user_address", AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token identifies the session; the language is the default locale's display
                // name, for example "English" on an English device.
                params.put(AppUtils.KEY_USER_TOKEN, userSession.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("full_name", fullName);
                params.put("phone_number", phoneNumber);
                params.put("address", address);
                params.put("province", province);
                params.put("city", city);
                params.put("district", district);
                return params;
            }
        };
        // Nothing runs until the queue sends it; the callbacks then fire on the main thread as
        // Volley delivers them.
        AppController.getInstance().addToRequestQueue(request, "update_my_user_address");
    }

    /**
     * Also sets the toolbar title, since toolbarTitle is found in the activity layout and not in
     * this fragment's view.
     */
    private void bindListeners() {
        views.toolbarTitle.setText(R.string.my_user_address_toolbar_title);

        views.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProvincePicker();
            }
        });

        views.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCityPicker();
            }
        });

        views.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDistrictPicker();
            }
        });

        // Each watcher clears its layout's error as soon as the text changes, so an error from
        // validateForm disappears while the user fixes that field.
        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.nameLayout.setErrorEnabled(false);
            }
        });

        views.addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.addressLayout.setErrorEnabled(false);
            }
        });

        views.phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.phoneLayout.setErrorEnabled(false);
            }
        });

        // The place fields are also set by fillFields, so redrawing them after a picker clears any
        // earlier "empty" error.
        views.provinceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.provinceLayout.setErrorEnabled(false);
            }
        });

        views.cityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.cityLayout.setErrorEnabled(false);
            }
        });

        views.districtField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.districtLayout.setErrorEnabled(false);
            }
        });

        // Styled after binding, on every onCreateView, because the buttons are new objects each
        // time.
        AppUtils.styleButton(getContext(), views.provinceButton);
        AppUtils.styleButton(getContext(), views.cityButton);
        AppUtils.styleButton(getContext(), views.districtButton);
    }

    /**
     * An id of -1 means no choice. setText(null) empties the field, while an id of 12 with
     * provinceName "North" would show "North".
     */
    private void fillFields() {
        views.provinceField.setText(address.provinceId != -1 ? address.provinceName : null);
        views.cityField.setText(address.cityId != -1 ? address.cityName : null);
        views.districtField.setText(address.districtId != -1 ? address.districtName : null);
    }

    /**
     * Hides the keyboard first so it does not stay over the picker. The back stack entry lets Back
     * return here, and onResume then redraws the place fields.
     */
    private void openProvincePicker() {
        AppUtils.hideKeyboard(getActivity());

        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        final Fragment fragment = new ProvinceFragment();
        // The four resources follow the enter, exit, pop-enter and pop-exit order that
        // setCustomAnimations takes.
        transaction.setCustomAnimations(
                R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back
        );
        // replace destroys this fragment's view but keeps the instance, so address survives the
        // trip to the picker.
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Same flow as openProvincePicker, with CityFragment.
     */
    private void openCityPicker() {
        AppUtils.hideKeyboard(getActivity());

        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        final Fragment fragment = new CityFragment();
        transaction.setCustomAnimations(
                R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back
        );
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Same flow as openProvincePicker, with DistrictFragment.
     */
    private void openDistrictPicker() {
        AppUtils.hideKeyboard(getActivity());

        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        final Fragment fragment = new DistrictFragment();
        transaction.setCustomAnimations(
                R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back
        );
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Without a connection only a toast is shown; address stays null, so the form can't pass
     * validation until a later load succeeds.
     */
    private void startLoad() {
        userSession = new AppPreferences(getActivity());
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchAddress();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends only the token and language; the response fills the model or closes the screen.
     */
    private void fetchAddress() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_MY_USER_ADDRESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_my_user_address", AppUtils.LOG_RESPONSE, response));
                        try {
                            final JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                                // A null user_address ends the screen with RESULT_OK instead of
                                // showing an empty form.
                                if (!jsonResponse.isNull("user_address")) {
                                    final JSONObject jsonAddress = jsonResponse.getJSONObject("user_address");
                                    address = new AddressModel(jsonAddress, 0);
                                    // Only an AddressUpdActivity host receives the model; any
                                    // other host just gets the form filled.
                                    if (getActivity() instanceof AddressUpdActivity) {
                                        final AddressUpdActivity act = (AddressUpdActivity) getActivity();
                                        act.setAddress(address);
                                    }
                                    // showAddress must run after address is assigned, since it and
                                    // fillFields read the field directly.
                                    showAddress();
                                } else {
                                    // Leaves with success even though no address was loaded.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                final String errorMsg = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_my_user_address", AppUtils.LOG_ERROR, errorMsg));
                                // Errors reported by the server are shown to the user; transport
                                // errors below are only logged.
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "view_my_user_address", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_USER_TOKEN, userSession.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_my_user_address");
    }

    /**
     * Text fields come from the model as they are; the place fields go through fillFields so ids
     * of -1 show as empty.
     */
    private void showAddress() {
        views.addressField.setText(address.address);
        views.phoneField.setText(address.phoneNumber);
        views.nameField.setText(address.fullName);

        fillFields();
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear at once. For
     * example, if the name minimum resource held 3, "Al" would get the min-length message
     * formatted with the field label and 3.
     */
    private Boolean validateForm() {
        final String error = getString(R.string.form_error_empty);
        final String minError = getString(R.string.form_error_min_length);
        final String fName = getString(R.string.my_user_address_form_name);
        final int minLengthName = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
        Boolean result = true;

        // An empty field gets the empty message; a non-empty one below the minimum gets the length
        // message, never both.
        if (views.nameField.length() == 0) {
            views.nameLayout.setError(String.format(error, fName));
            result = false;
        } else if (views.nameField.length() < minLengthName) {
            views.nameLayout.setError(String.format(minError, fName, minLengthName));
            result = false;
        }

        final String fAddress = getString(R.string.my_user_address_form_address);
        final int minLengthAddress = getResources().getInteger(R.integer.my_user_address_form_address_min_length);

        if (views.addressField.length() == 0) {
            views.addressLayout.setError(String.format(error, fAddress));
            result = false;
        } else if (views.addressField.length() < minLengthAddress) {
            views.addressLayout.setError(String.format(minError, fAddress, minLengthAddress));
            result = false;
        }

        final String fPhoneNumber = getString(R.string.my_user_address_form_phone_number);
        final int minLengthPhoneNumber = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);

        if (views.phoneField.length() == 0) {
            views.phoneLayout.setError(String.format(error, fPhoneNumber));
            result = false;
        } else if (views.phoneField.length() < minLengthPhoneNumber) {
            views.phoneLayout.setError(String.format(minError, fPhoneNumber, minLengthPhoneNumber));
            result = false;
        }

        final String fProvince = getString(R.string.my_user_address_form_province);

        // Place fields are checked by name being null, not by id; fillFields decides what to show
        // from the id. Before the address has loaded, no place is chosen.
        if (address == null || address.provinceName == null) {
            views.provinceLayout.setError(String.format(error, fProvince));
            result = false;
        }

        final String fCity = getString(R.string.my_user_address_form_city);

        if (address == null || address.cityName == null) {
            views.cityLayout.setError(String.format(error, fCity));
            result = false;
        }

        final String fDistrict = getString(R.string.my_user_address_form_district);

        if (address == null || address.districtName == null) {
            views.districtLayout.setError(String.format(error, fDistrict));
            result = false;
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks the black check icon variant when the session flag is set.
        inflater.inflate(userSession.hasIconColorFlag() ? R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(R.layout.frag_user_frm, container, false);

        views = new UserAddressFormViews(rootView, getActivity());
        // Tagging the root with the holder lets code that has only the view reach the widgets.
        rootView.setTag(views);

        bindListeners();

        // Skipped after returning from a picker, because the instance and its address are kept;
        // onResume redraws instead.
        if (firstLoad) {
            this.firstLoad = false;

            startLoad();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets a later onCreateView on a recreated instance fetch again.
        this.firstLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the check item submits; other items, such as home, go to the default handling
        // below.
        if (item.getItemId() == R.id.check) {
            submitAddress(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // address stays null until the first fetch succeeds. On return from a picker, only the
        // three place fields are redrawn from it; a fetch that onStop cancelled starts again.
        if (address != null) {
            fillFields();
        } else if (request != null && request.isCanceled()) {
            startLoad();
        }
    }

    @Override
    public void onStop() {
        // Only the most recent request is held, either the fetch or the update. Once it is
        // cancelled, Volley delivers no callback, so nothing touches this fragment after it stops.
        // onResume fetches a cancelled address again.
        if (request != null)
            request.cancel();

        super.onStop();
    }

    /**
     * Groups the form widgets so listeners, validation and filling share one lookup per view
     * inflation.
     */
    public static class UserAddressFormViews {
        public final TextView toolbarTitle;
        public final TextInputEditText nameField;
        public final TextInputLayout nameLayout;
        public final TextInputEditText addressField;
        public final TextInputLayout addressLayout;
        public final TextInputEditText phoneField;
        public final TextInputLayout phoneLayout;
        public final Button provinceButton;
        public final TextInputEditText provinceField;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final TextInputEditText cityField;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final TextInputEditText districtField;
        public final TextInputLayout districtLayout;

        public UserAddressFormViews(final View view, final Activity activity) {
            // Found through the activity because the toolbar belongs to the activity layout, not
            // to this fragment's view.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            // Each field and its TextInputLayout are kept as a pair: text is read from the field,
            // and errors go on the layout.
            nameField = view.findViewById(R.id.address_name);
            nameLayout = view.findViewById(R.id.address_name_layout);
            addressField = view.findViewById(R.id.address_address);
            addressLayout = view.findViewById(R.id.address_address_layout);
            phoneField = view.findViewById(R.id.address_phone_number);
            phoneLayout = view.findViewById(R.id.address_phone_number_layout);
            provinceButton = view.findViewById(R.id.address_province_button);
            provinceField = view.findViewById(R.id.address_province);
            provinceLayout = view.findViewById(R.id.address_province_layout);
            cityButton = view.findViewById(R.id.address_city_button);
            cityField = view.findViewById(R.id.address_city);
            cityLayout = view.findViewById(R.id.address_city_layout);
            districtButton = view.findViewById(R.id.address_district_button);
            districtField = view.findViewById(R.id.address_district);
            districtLayout = view.findViewById(R.id.address_district_layout);
        }
    }
}
