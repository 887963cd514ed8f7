/*
 * Starts the app: when a network is up it posts a view_app request and saves whatever answer
 * arrives, then builds the first menu from the saved answer. Offline, or when the request fails,
 * it builds from the answer saved earlier. Taps on the menu's items come back through
 * onMenuItemClick, which opens the screen their action names.
 */
package com.brarovio.mrshopemart.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.act.act.AccountSettingAct;
import com.brarovio.mrshopemart.act.driver.DriverInfoActivity;
import com.brarovio.mrshopemart.act.usr.AddressUpdActivity;
import com.brarovio.mrshopemart.frg.menu.MenuFragment;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.MenuData;
import com.brarovio.mrshopemart.model.MenuListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: fetches the app view, stores it, and shows its first menu. Without an answer the
 * stored app view serves.
 */
public class MainActivity extends HostActivity implements MenuListener {
    private static final String TAG = "MainActivity";

    private AppPreferences prefs;

    @Override
    protected Fragment createFragment() {
        // Null makes HostActivity show nothing at first; showMenu puts the menu in later, once an
        // answer or the saved one is at hand.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);

        // Both branches end in showMenu; only the online one waits for the server first.
        if (AppUtils.isNetworkAvailable(this)) {
            fetchAppView();
        } else {
            showMenu();
        }
    }

    private void fetchAppView() {
        StringRequest request = new StringRequest(StringRequest.Method.POST, AppUtils.URL_VIEW_APP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_app", AppUtils.LOG_RESPONSE, response));
                // The answer is saved before it is parsed, even one with error true, so an error
                // answer replaces the earlier app view and later offline starts show no menu
                // either.
                prefs.saveAppViewResponse(response);
                showMenu();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_app", AppUtils.LOG_ERROR, error.getMessage()));
                // A failed request leaves the saved answer untouched, so the last saved app view
                // is shown.
                showMenu();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_USER_TOKEN, prefs.getUserToken());
                // getDisplayLanguage gives the language's name in the device locale, e.g.
                // "English" for en_US, not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_app");
    }

    /**
     * Shows the first menu of the stored app view; an error answer, or none, shows nothing.
     */
    private void showMenu() {
        try {
            JSONObject appView = new JSONObject(prefs.getAppViewResponse());
            // An answer with error true counts as zero menus; a missing error or menus key throws
            // and ends in the catch below.
            JSONArray menus = appView.getBoolean(AppUtils.KEY_ERROR) ? new JSONArray() : appView.getJSONArray("menus");
            if (menus.length() > 0) {
                // Only menu 0 is shown, and its id 0 is handed to the builder so taps report it.
                showFragment(MenuFragment.newInstance(new MenuData(menus.getJSONObject(0)), 0, this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuItemClick(int menuId, MenuData.Item item) {
        Class<?> screen;
        // menuId is not consulted; the action string alone picks the screen, and an unknown action
        // opens nothing.
        switch (item.action) {
            case "account_settings":
                screen = AccountSettingAct.class;
                break;
            case "user_address":
                screen = AddressUpdActivity.class;
                break;
            case "driver_dashboard":
                screen = DriverInfoActivity.class;
                break;
            default:
                return;
        }
        startActivity(new Intent(this, screen));
    }
}
