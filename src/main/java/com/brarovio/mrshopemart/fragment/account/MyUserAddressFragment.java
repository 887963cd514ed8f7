/*
 * Lets a signed-in user edit one shipping address (name, phone, street address and three chosen
 * regions) and shows driver and partner sign-up or cancel buttons below the form. On the first
 * view the address is fetched by POST and written into the form. Its arrival starts a second POST
 * for the app's driver and partner status, whose flags decide which role buttons appear. Region
 * pickers replace this fragment in the activity container and return through the back stack, after
 * which onResume refills the region fields from userAddress. Every request is held in one field so
 * that onStop can cancel it, and each successful save, cancel or partner request sets RESULT_OK
 * and finishes the activity.
 */
package com.brarovio.mrshopemart.fragment.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.act.act.AccountSettingAct;
import com.brarovio.mrshopemart.act.driver.DriverRegisterActivity;
import com.brarovio.mrshopemart.fragment.useraddress.CityFragment;
import com.brarovio.mrshopemart.fragment.useraddress.DistrictFragment;
import com.brarovio.mrshopemart.fragment.useraddress.ProvinceFragment;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.AddressModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUserAddressFragment extends Fragment {

    /**
     * Log tag for every request and response line below, each formatted as [request tag][level]
     * text.
     */
    private static final String logTag = MyUserAddressFragment.class.getSimpleName();

    /**
     * Address loaded from the server, or null until the first fetch succeeds; validateForm treats
     * null as no region chosen. On save its region ids are sent, while its region names decide
     * whether the form is valid.
     */
    private AddressModel userAddress;
    /**
     * Driver and partner values from the status response, written only by fetchAppDriverStatus and
     * read only by updateActionButtons. A null driver_status or partner_status is stored as 0,
     * which is the value that offers the sign-up button.
     */
    private int driverFlag;
    private int driverStatus;

    private int partnerFlag;
    private int partnerAllFlag;
    private int partnerStatus;

    /**
     * True means the next onCreateView loads the address. The first view creation clears it, so a
     * view rebuilt after popping back from a region picker skips the load and relies on onResume;
     * onDestroy sets it again.
     */
    public Boolean needsLoad = true;

    /**
     * The most recent request of any kind. Each request method overwrites it, so only the last one
     * sent can be cancelled by onStop or trigger a reload in onResume.
     */
    private StringRequest request;
    /**
     * Created in initData and again in fetchAppStatus, and null before the first initData. It is
     * read by onCreateOptionsMenu and by every getParams below.
     */
    private AppPreferences session;
    private ViewHolder views;
    private View rootView;

    /**
     * Registers for the options menu so that the check item which starts a save gets inflated.
     */
    public MyUserAddressFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Takes no arguments; all data is fetched once the view exists.
     */
    public static MyUserAddressFragment newInstance() {
        return new MyUserAddressFragment();
    }

    /**
     * Chooses the dark or light check menu from the session flag. This dereferences session, which
     * initData assigns during the first onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (session.hasIconColorFlag()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    /**
     * Builds a new view holder and binds listeners on every call, because a view rebuilt after
     * returning from a picker has fresh widgets. The network load runs only while needsLoad is
     * true, and the holder is also kept as the root view's tag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frgt_act_stg_shp_frm, container, false);

        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        bindListeners();

        if (needsLoad) {
            needsLoad = false;
            initData();
        }

        return rootView;
    }

    /**
     * Arms needsLoad again so that, if this same instance gets a view once more, the address is
     * loaded anew.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        needsLoad = true;
    }

    /**
     * Only the check item starts a save. The superclass result is returned for every item,
     * including check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            saveAddress(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * After the view is rebuilt, only the three region fields are refilled here; name, phone and
     * street text are set only by showUserAddress. Trace: on return from the province picker,
     * needsLoad is false and userAddress is set, and the last request was cancelled in onStop. The
     * region names are therefore shown and the status is fetched again so the new role buttons get
     * wired.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (userAddress != null) {
            populateFields();
        }
        // A load that onStop cancelled starts again: the address, or after it the driver and
        // partner statuses, whose answer also sets up the role buttons of a view made anew.
        if (request != null && request.isCanceled()) {
            if (userAddress == null) initData();
            else fetchAppStatus();
        }
    }

    @Override
    public void onStop() {
        // Only the request currently held in the field is cancelled, and every request method
        // replaces it. Volley delivers neither callback for a cancelled request; onResume loads
        // again.
        if (request != null) request.cancel();

        super.onStop();
    }

    /**
     * Disables the menu item first so a second tap cannot send a duplicate update. Every path that
     * sends no request enables it again at the end, while a request that is sent leaves
     * re-enabling to its callbacks.
     */
    private void saveAddress(MenuItem item) {
        item.setEnabled(false);

        if (validateForm()) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            } else if (!session.isLoggedIn()) {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            } else {
                // validateForm has already returned false for a null userAddress, so reading its
                // region ids here cannot hit null.
                sendAddressUpdate(
                        item,
                        views.nameField.getText().toString(),
                        views.phoneField.getText().toString(),
                        views.addressField.getText().toString(),
                        String.valueOf(userAddress.provinceId),
                        String.valueOf(userAddress.cityId),
                        String.valueOf(userAddress.districtId)
                );
                return;
            }
        }

        item.setEnabled(true);
    }

    /**
     * Writes only the region names. Setting a field to null also fires its text watcher, which
     * clears any error shown on that layout.
     */
    private void populateFields() {
        // An id of -1 means no region has been chosen yet
        if (userAddress.provinceId != -1) views.provinceField.setText(userAddress.provinceName);
        else views.provinceField.setText(null);

        if (userAddress.cityId != -1) views.cityField.setText(userAddress.cityName);
        else views.cityField.setText(null);

        if (userAddress.districtId != -1) views.districtField.setText(userAddress.districtName);
        else views.districtField.setText(null);
    }

    /**
     * Posts the form text and the region ids of userAddress. On success the host activity finishes
     * with RESULT_OK. A server error flag, an unparseable body or a network error enables the menu
     * item again so the user can retry, and a server error also shows its message as a toast.
     */
    private void sendAddressUpdate(final MenuItem item, final String fullName, final String phoneNumber, final String address, final String province, final String city, final String district) {
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_UPDATE_MY_USER_ADDRESS, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "update_my_user_address", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);

                    // getBoolean throws when the error key is missing, which lands in the catch
                    // and re-enables the item.
                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = responseJson.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "update_my_user_address", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "update_my_user_address", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                // The display name of the device's default language is sent, such as "English",
                // not a language code; every request in this fragment does the same.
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

        AppController.getInstance().addToRequestQueue(request, "update_my_user_address");
    }

    /**
     * Wires the three region buttons to their pickers and gives each text field a watcher. The
     * watcher clears that field's layout error on the next change, so an error set by validateForm
     * lasts only until the field is edited.
     */
    private void bindListeners() {
        views.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProvince();
            }
        });
        views.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCity();
            }
        });
        views.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDistrict();
            }
        });

        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                views.nameLayout.setErrorEnabled(false);
            }
        });
        views.addressField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                views.addressLayout.setErrorEnabled(false);
            }
        });
        views.phoneField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                views.phoneLayout.setErrorEnabled(false);
            }
        });

        views.provinceField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                views.provinceLayout.setErrorEnabled(false);
            }
        });
        views.cityField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                views.cityLayout.setErrorEnabled(false);
            }
        });
        views.districtField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                views.districtLayout.setErrorEnabled(false);
            }
        });

        // Only the region buttons are styled here; the role buttons get their style in
        // updateActionButtons when they are shown.
        AppUtils.styleButton(getContext(), views.provinceButton);
        AppUtils.styleButton(getContext(), views.cityButton);
        AppUtils.styleButton(getContext(), views.districtButton);
    }

    /**
     * Hides the keyboard, then swaps this fragment out of R.id.container for the province picker.
     * The change is pushed on the back stack under the picker's class name, so Back brings this
     * fragment's view back through onCreateView and onResume.
     */
    private void openProvince() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        ProvinceFragment fragment = new ProvinceFragment();
        ft.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        ft.replace(R.id.container, fragment);

        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    /**
     * Same steps as openProvince, with the city picker.
     */
    private void openCity() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        CityFragment fragment = new CityFragment();
        ft.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        ft.replace(R.id.container, fragment);

        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    /**
     * Same steps as openProvince, with the district picker.
     */
    private void openDistrict() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        DistrictFragment fragment = new DistrictFragment();
        ft.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        ft.replace(R.id.container, fragment);

        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    /**
     * Without a connection this only shows a toast and leaves userAddress null, so validateForm
     * refuses every save. Because no request was created, onResume then has nothing to restart.
     */
    private void initData() {
        // session is assigned before the network check, since the options menu reads it too.
        session = new AppPreferences(getActivity());
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            fetchUserAddress();
        }
    }

    /**
     * Fetches the address. A non-null user_address builds the model, passes it to the host when
     * the host is AccountSettingAct, and shows it, which then starts the status fetch. A null
     * user_address finishes the activity with RESULT_OK. A server error is shown as a toast, while
     * a parse or network failure is only logged and leaves the form empty.
     */
    private void fetchUserAddress() {
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_VIEW_MY_USER_ADDRESS, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "view_my_user_address", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);

                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        if (!responseJson.isNull("user_address")) {
                            JSONObject userAddressJson = responseJson.getJSONObject("user_address");
                            userAddress = new AddressModel(userAddressJson, 1);

                            // Only an AccountSettingAct host receives the loaded model; other
                            // hosts get nothing.
                            if (getActivity() instanceof AccountSettingAct) {
                                ((AccountSettingAct) getActivity()).setUserAddress(userAddress);
                            }

                            showUserAddress();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = responseJson.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "view_my_user_address", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "view_my_user_address", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_my_user_address");
    }

    /**
     * Runs after each address display and on resume. Without a network only a toast appears, and
     * the role buttons keep their current visibility.
     */
    private void fetchAppStatus() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            session = new AppPreferences(getActivity());
            fetchAppDriverStatus();
        }
    }

    /**
     * Fetches the app record holding this user's driver and partner settings. driver_flag,
     * partner_flag and partner_all_flag must be present, since getInt throws on a missing key and
     * the catch then skips updateActionButtons. The two status keys may be null and fall back to
     * 0, and a null app object finishes the activity with RESULT_OK.
     */
    private void fetchAppDriverStatus() {
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_VIEW_APP_DRIVER, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "view_app_driver", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);

                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        if (!responseJson.isNull("app")) {
                            JSONObject appJson = responseJson.getJSONObject("app");

                            driverFlag = appJson.getInt("driver_flag");
                            driverStatus = (!appJson.isNull("driver_status"))? appJson.getInt("driver_status"):0;

                            partnerFlag = appJson.getInt("partner_flag");
                            partnerAllFlag = appJson.getInt("partner_all_flag");
                            partnerStatus = (!appJson.isNull("partner_status"))? appJson.getInt("partner_status"):0;

                            updateActionButtons();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = responseJson.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "view_app_driver", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "view_app_driver", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The same app_view_uid resource string is sent under KEY_APP_VIEW_UID and again
                // under "view_uid".
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_app_driver");
    }

    /**
     * Fills the three free-text fields and the region names, then chains into the status fetch. It
     * is the only writer of name, phone and address, and it runs once per successful address load.
     */
    private void showUserAddress() {
        views.nameField.setText(userAddress.fullName);
        views.phoneField.setText(userAddress.phoneNumber);
        views.addressField.setText(userAddress.address);

        populateFields();
        fetchAppStatus();
    }

    /**
     * Hides all four role buttons before deciding, so a repeat call after onResume starts from a
     * known state. Click listeners are set again on each call because a rebuilt view has new
     * button objects.
     */
    private void updateActionButtons() {
        views.cancelDriverButton.setVisibility(View.GONE);
        views.driverButton.setVisibility(View.GONE);

        views.cancelPartnerButton.setVisibility(View.GONE);
        views.partnerButton.setVisibility(View.GONE);

        // The driver section applies only when driverFlag is 1 and, in addition, the user is not a
        // driver, has driver id 0, or the app_type integer resource is 1.
        if (
                (!session.isDriver() || session.getDriverId() == 0 || getActivity().getResources().getInteger(R.integer.app_type) == 1) &&
                        driverFlag == 1
                ) {
            // Status 0 offers registration and status 2 offers cancellation; any other status
            // leaves both hidden. For example, driverFlag 1, a non-driver and driverStatus 1 show
            // no driver button at all.
            if (driverStatus == 0) {
                views.driverButton.setVisibility(View.VISIBLE);
                AppUtils.styleButton(getContext(), views.driverButton);

                views.driverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sIntent = new Intent(getContext(), DriverRegisterActivity.class);
                        startActivity(sIntent);
                    }
                });
            } else if (driverStatus == 2) {
                views.driverButton.setVisibility(View.GONE);
                views.cancelDriverButton.setVisibility(View.VISIBLE);

                views.cancelDriverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_driver_cancel_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_driver_cancel_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Yes leads to the guard in requestCancelDriver; the
                                        // Cancel button has no listener, so it only dismisses the
                                        // dialog.
                                        requestCancelDriver(views.cancelDriverButton);
                                    }
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .show();
                    }
                });
            }
        }

        // The partner section needs partner mode enabled in the session, partnerFlag 1 and
        // partnerAllFlag 0. Status 0 confirms and then requests partner status 1, status 2
        // confirms and then cancels, and other statuses show nothing.
        if (
                session.isPartnerEnabled() && partnerFlag == 1 && partnerAllFlag == 0
                ) {
            if (partnerStatus == 0) {
                views.partnerButton.setVisibility(View.VISIBLE);
                AppUtils.styleButton(getContext(), views.partnerButton);

                views.partnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_partner_register_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_partner_register_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // 1 is the only partner_status value this fragment ever
                                        // sends.
                                        requestUpdatePartner(views.partnerButton, 1);
                                    }
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .show();
                    }
                });
            } else if (partnerStatus == 2) {
                views.partnerButton.setVisibility(View.GONE);
                views.cancelPartnerButton.setVisibility(View.VISIBLE);

                views.cancelPartnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_partner_cancel_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_partner_cancel_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestCancelPartner(views.cancelPartnerButton);
                                    }
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Runs every check without stopping at the first failure, so all invalid fields show their
     * errors together. The three text fields use a minimum from an integer resource. With a
     * minimum of 5, "" gets the empty message, "Anna" (4 characters) gets the min-length message
     * with the title and 5, and "Annie" passes.
     */
    private Boolean validateForm() {
        Boolean valid = true;
        String formatEmpty = getString(R.string.form_error_empty);

        String nameTitle = getString(R.string.my_user_address_form_name);
        Integer nameMinLength = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
        String formatNameMinLength = getString(R.string.form_error_min_length);

        if (views.nameField.length() == 0) {
            views.nameLayout.setError(String.format(formatEmpty, nameTitle));
            valid = false;
        } else if (views.nameField.length() < nameMinLength) {
            views.nameLayout.setError(String.format(formatNameMinLength, nameTitle, nameMinLength));
            valid = false;
        }

        String addressTitle = getString(R.string.my_user_address_form_address);
        Integer addressMinLength = getResources().getInteger(R.integer.my_user_address_form_address_min_length);
        String formatAddressMinLength = getString(R.string.form_error_min_length);

        if (views.addressField.length() == 0) {
            views.addressLayout.setError(String.format(formatEmpty, addressTitle));
            valid = false;
        } else if (views.addressField.length() < addressMinLength) {
            views.addressLayout.setError(String.format(formatAddressMinLength, addressTitle, addressMinLength));
            valid = false;
        }

        String phoneNumberTitle = getString(R.string.my_user_address_form_phone_number);
        Integer phoneNumberMinLength = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);
        String formatPhoneNumberMinLength = getString(R.string.form_error_min_length);

        if (views.phoneField.length() == 0) {
            views.phoneLayout.setError(String.format(formatEmpty, phoneNumberTitle));
            valid = false;
        } else if (views.phoneField.length() < phoneNumberMinLength) {
            views.phoneLayout.setError(String.format(formatPhoneNumberMinLength, phoneNumberTitle, phoneNumberMinLength));
            valid = false;
        }

        String provinceTitle = getString(R.string.my_user_address_form_province);
        // The region checks test the names, not the ids. A region counts as chosen only once its
        // name is set, and none is before the address has loaded.
        if (userAddress == null || userAddress.provinceName == null) {
            views.provinceLayout.setError(String.format(formatEmpty, provinceTitle));
            valid = false;
        }

        String cityTitle = getString(R.string.my_user_address_form_city);
        if (userAddress == null || userAddress.cityName == null) {
            views.cityLayout.setError(String.format(formatEmpty, cityTitle));
            valid = false;
        }

        String districtTitle = getString(R.string.my_user_address_form_district);
        if (userAddress == null || userAddress.districtName == null) {
            views.districtLayout.setError(String.format(formatEmpty, districtTitle));
            valid = false;
        }

        return valid;
    }

    /**
     * Same guard pattern as saveAddress, for the cancel driver button: it is disabled at once and
     * enabled again unless the request is actually sent.
     */
    private void requestCancelDriver(Button view) {
        view.setEnabled(false);

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            cancelDriverAccount(view);
            return;
        }

        view.setEnabled(true);
    }

    /**
     * Posts the driver cancellation. On success an optional server message is shown as a long
     * toast, and the activity finishes with RESULT_OK whether or not a message came. A server
     * error, a parse failure or a network error re-enables the button for another try.
     */
    private void cancelDriverAccount(final Button view) {
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_CANCEL_ACCOUNT_DRIVER, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "cancel_account_driver", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);

                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        if (
                                !responseJson.isNull("message")
                                ) {
                            String info = responseJson.getString("message");
                            Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = responseJson.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "cancel_account_driver", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        view.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "cancel_account_driver", AppUtils.LOG_ERROR, error.getMessage()));

                view.setEnabled(true);
            }
        }) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "cancel_account_driver");
    }

    /**
     * Same guard as requestCancelDriver, for the partner button; flag is passed unchanged to
     * updatePartnerAccount.
     */
    private void requestUpdatePartner(Button view, int flag) {
        view.setEnabled(false);

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            updatePartnerAccount(view, flag);
            return;
        }

        view.setEnabled(true);
    }

    /**
     * Posts the new partner status along with the user token, language and app view uid. Success
     * and failure are handled as in cancelDriverAccount.
     */
    private void updatePartnerAccount(final Button view, final int flag) {
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_PARTNER, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "update_account_partner", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);

                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        if (
                                !responseJson.isNull("message")
                                ) {
                            String info = responseJson.getString("message");
                            Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = responseJson.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "update_account_partner", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        view.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "update_account_partner", AppUtils.LOG_ERROR, error.getMessage()));

                view.setEnabled(true);
            }
        }) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                params.put("partner_status", String.valueOf(flag));
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "update_account_partner");
    }


    /**
     * Same guard as requestCancelDriver, for the cancel partner button.
     */
    private void requestCancelPartner(Button view) {
        view.setEnabled(false);

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            cancelPartnerAccount(view);
            return;
        }

        view.setEnabled(true);
    }

    /**
     * Posts the partner cancellation with the same parameters as the driver cancellation, and
     * handles success and failure as cancelDriverAccount does.
     */
    private void cancelPartnerAccount(final Button view) {
        request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_CANCEL_ACCOUNT_PARTNER, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "cancel_account_partner", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);

                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        if (
                            !responseJson.isNull("message")
                        ) {
                            String info = responseJson.getString("message");
                            Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = responseJson.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "cancel_account_partner", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        view.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "cancel_account_partner", AppUtils.LOG_ERROR, error.getMessage()));

                view.setEnabled(true);
            }
        }) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "cancel_account_partner");
    }

    /**
     * Holds every widget the fragment touches, looked up once per inflated view.
     */
    public static class ViewHolder {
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

        public final Button driverButton;
        public final Button cancelDriverButton;

        public final Button partnerButton;
        public final Button cancelPartnerButton;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is looked up in the activity's layout, not the fragment view,
            // which is why the constructor also takes the activity.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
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

            driverButton = view.findViewById(R.id.driver_button);
            // The generic button_cancel id is the driver cancel button.
            cancelDriverButton = view.findViewById(R.id.button_cancel);

            partnerButton = view.findViewById(R.id.partner_button);
            cancelPartnerButton = view.findViewById(R.id.button_partner_cancel);
        }
    }
}
