/*
 * Shows places fetched from listUrl by a POST carrying the user token, the language and the parent
 * id from addParentParam, and maps a tapped row back to its id. Subclasses choose the endpoint,
 * the parent parameter and how a pick changes the address. The address itself lives on the hosting
 * activity and is found through hostAddress. The request is kept in a field so onStop can cancel
 * it.
 */
package com.brarovio.mrshopemart.fragment.useraddress;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.act.act.AccountSettingAct;
import com.brarovio.mrshopemart.act.usr.AddressUpdActivity;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;
import com.brarovio.mrshopemart.hlp.AppUtils;
import com.brarovio.mrshopemart.model.AddressModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of places from the server. A tap sets the place on the host's address and goes back to
 * the form, which redraws its place fields on resume. Serves both address hosts.
 */
public abstract class PlaceFragment extends Fragment {
    private static final String TAG = "PlaceFragment";

    /**
     * Filled in the same order as the adapter's names, so a tapped position indexes the id of that
     * place.
     */
    private final ArrayList<Integer> placeIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private StringRequest request;

    protected abstract String listUrl();

    /** Adds the id of the place that the list lies in; provinces lie in none. */
    protected abstract void addParentParam(Map<String, String> params, AddressModel address);

    /** Sets the picked place on the address, clearing the places below it when it changes. */
    protected abstract void pick(AddressModel address, int id, String name);

    /**
     * Any host that is not an AddressUpdActivity is cast to AccountSettingAct.
     */
    private AddressModel hostAddress() {
        Activity activity = getActivity();
        if (activity instanceof AddressUpdActivity) {
            return ((AddressUpdActivity) activity).getAddress();
        }
        return ((AccountSettingAct) activity).getUserAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        // Starts empty; rows appear when the answer arrives, and add on an ArrayAdapter redraws
        // the list by itself.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A form whose address has not loaded has nothing to set the place on
                AddressModel address = hostAddress();
                if (address != null) pick(address, placeIds.get(position), adapter.getItem(position));
                // The list closes whether or not a place was set.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchPlaces();
        } else {
            // Offline the list stays empty with only a toast; nothing retries later.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        return list;
    }

    private void fetchPlaces() {
        final AppPreferences session = new AppPreferences(getActivity());
        // Read once and captured, so getParams, which Volley calls when it builds the body, uses
        // this object even if the host's field changes afterwards.
        final AddressModel address = hostAddress();
        request = new StringRequest(StringRequest.Method.POST, listUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", listUrl(), AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing error key throws and is caught, leaving the list empty just like a
                    // malformed answer.
                    if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                        JSONArray places = jsonResponse.getJSONArray("places");
                        for (int i = 0; i < places.length(); i++) {
                            // An entry without id or name throws and ends the loop; the places
                            // read before it stay listed.
                            placeIds.add(places.getJSONObject(i).getInt("id"));
                            adapter.add(places.getJSONObject(i).getString("name"));
                        }
                    } else {
                        // The server's error_msg is shown as it comes.
                        Toast.makeText(getContext(), jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged; the list stays empty with no message.
                Log.e(TAG, String.format("[%s][%s] %s", listUrl(), AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_USER_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                addParentParam(params, address);
                return params;
            }
        };
        // The URL doubles as the queue tag, so each place level has a tag of its own.
        AppController.getInstance().addToRequestQueue(request, listUrl());
    }

    @Override
    public void onStop() {
        // Volley does not deliver the answer of a cancelled request, so a list left before its
        // answer is not filled later.
        if (request != null) request.cancel();
        super.onStop();
    }
}
