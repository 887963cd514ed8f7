/*
 * When Firebase reports a new registration token, the service posts it to
 * AppUtils.REFRESH_TOKEN_URL along with the saved session token, the device's display language and
 * the app_view_uid string resource. The request goes through AppController's shared Volley queue
 * under the tag "refresh_token", so it needs AppController.onCreate to have run. The reply body is
 * ignored and failures are only logged.
 */
package com.brarovio.mrshopemart.hlp;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.brarovio.mrshopemart.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = FirebaseInstanceIDService.class.getSimpleName();

    private AppPreferences prefs;

    private void handleToken(String token) {
        sendTokenToServer(token);
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        handleToken(token);
    }

    private void sendTokenToServer(final String token) {
        // Assigned here because getParams, which reads it, runs later when Volley builds the body,
        // after this method has returned.
        prefs = new AppPreferences(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppUtils.REFRESH_TOKEN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server's reply is not used.
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e(getTag(), String.format("[%s][%s] %s",
                                "refresh_token",
                                AppUtils.LOG_ERROR,
                                error.getMessage()));

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_USER_TOKEN, prefs.getUserToken());
                // getDisplayLanguage gives the language name in the default locale, e.g. "English"
                // for an English locale, not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("firebase_token", token);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController
                .getInstance()
                .addToRequestQueue(stringRequest, "refresh_token");
    }
}
