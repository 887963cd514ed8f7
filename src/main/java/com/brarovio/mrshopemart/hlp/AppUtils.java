/*
 * Holds the server endpoints, the keys of posted forms, answers and intents, and helpers for
 * connectivity, the keyboard and the layout colour. The styling helpers read the colours from
 * AppPreferences on every call, so a colour stored later shows on the next view styled.
 */
package com.brarovio.mrshopemart.hlp;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Constants shared by the screens, the server's URLs, and small helpers.
 */
public class AppUtils {
    /** The one setting for the shop server: the stand-in from stubs/ on this machine. */
    public static final String BASE_URL = "http://127.0.0.1:18080/api/";

    /**
     * Each endpoint is BASE_URL plus its name; being compile-time constants, they are copied into
     * the classes that use them, which must be rebuilt when BASE_URL changes.
     */
    public static final String URL_VIEW_APP = BASE_URL + "view_app";
    public static final String REFRESH_TOKEN_URL = BASE_URL + "refresh_token";
    public static final String URL_VIEW_MY_USER_ADDRESS = BASE_URL + "view_my_user_address";
    public static final String URL_UPDATE_MY_USER_ADDRESS = BASE_URL + "update_my_user_address";
    public static final String URL_VIEW_PROVINCE = BASE_URL + "view_province";
    public static final String URL_VIEW_CITY = BASE_URL + "view_city";
    public static final String URL_VIEW_DISTRICT = BASE_URL + "view_district";
    public static final String URL_VIEW_APP_DRIVER = BASE_URL + "view_app_driver";
    public static final String URL_CANCEL_ACCOUNT_DRIVER = BASE_URL + "cancel_account_driver";
    public static final String URL_UPDATE_ACCOUNT_PARTNER = BASE_URL + "update_account_partner";
    public static final String URL_CANCEL_ACCOUNT_PARTNER = BASE_URL + "cancel_account_partner";
    public static final String URL_VIEW_ACCOUNT_DRIVER = BASE_URL + "view_account_driver";
    public static final String URL_UPDATE_ACCOUNT_DRIVER_ORDER = BASE_URL + "update_account_driver_order";
    public static final String URL_UPDATE_ACCOUNT_DRIVER_LOCATION = BASE_URL + "update_account_driver_location";

    /**
     * The messaging topic the application subscribes to, as AppControllerTest checks.
     */
    public static final String FCM_TOPIC = "shop";

    // Keys of the server's answers
    public static final String KEY_ERROR = "error";
    public static final String KEY_ERROR_MESSAGE = "error_msg";

    // Keys of the posted forms
    public static final String KEY_USER_TOKEN = "user_token";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_APP_VIEW_UID = "app_view_uid";

    // Log tags' second field
    public static final String LOG_RESPONSE = "RESPONSE";
    public static final String LOG_ERROR = "ERROR";

    /**
     * An intent action string, prefixed with the package name like the platform's own actions.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "com.brarovio.mrshopemart.MESSAGE_RECEIVED";

    /**
     * Keys of the intent extras passed between screens.
     */
    public static final String EXTRA_TO_TYPE = "to_type";
    public static final String EXTRA_TO_VIEW_UID = "to_view_uid";
    public static final String EXTRA_FROM_TYPE = "from_type";
    public static final String EXTRA_FROM_VIEW_UID = "from_view_uid";
    public static final String EXTRA_VIEW_UID = "view_uid";
    public static final String EXTRA_PARENT_VIEW_UID = "parent_view_uid";
    public static final String EXTRA_ITEM_UID = "item_uid";
    public static final String EXTRA_ORDER_TYPE = "order_type";
    public static final String EXTRA_ORDER_MODE = "order_mode";
    public static final String EXTRA_ORDER_ID = "order_id";

    // Request codes; REQUEST_ORDER_DETAIL differs from DriverInfoFragment's ringtone request (5)
    public static final int REQUEST_ORDER_DETAIL = 10;
    public static final int REQUEST_LOCATION_PERMISSION = 11;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network still connecting counts as offline too.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The stored custom colour when its flag is 1, else the stored layout colour; 0 when none is stored. */
    private static int layoutColor(AppPreferences prefs) {
        // A flag of 1 picks the custom colour; any other flag, e.g. 0 or 2, falls back to the
        // layout colour.
        return prefs.getLayoutColorCustomFlag() == 1 ? prefs.getLayoutColorCustom() : prefs.getLayoutColor();
    }

    /** Fills the button with the layout colour and writes its text in the font colour. */
    public static void styleButton(Context context, Button button) {
        AppPreferences prefs = new AppPreferences(context);
        int color = layoutColor(prefs);
        // 0 is read as no colour stored, so a stored fully transparent black is skipped as well
        // and the button keeps its theme look; the font colour is only set together with the fill.
        if (color != 0) {
            // ColorStateList.valueOf gives the same tint in every state, pressed and disabled
            // included.
            button.setBackgroundTintList(ColorStateList.valueOf(color));
            button.setTextColor(prefs.getLayoutColorFont());
        }
    }

    /** Tints an icon, or colours a text, with the layout colour. */
    public static void styleView(Context context, View view) {
        int color = layoutColor(new AppPreferences(context));
        if (color == 0) return;
        // A Button is a TextView, so a Button passed here gets its text coloured, not its fill;
        // other views are left as they are.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }
}
