/*
 * Wraps the app's private SharedPreferences file "customjj": the constructor opens it along with
 * one Editor that every save method reuses. Each save method puts its values and calls commit,
 * which writes them to disk on the calling thread before returning. Getters read single keys and
 * return fixed defaults when a key is absent. Every instance opens the same file, so values saved
 * through one instance are seen by the others. saveUserToken and clearSession keep the isLoggedIn
 * flag and userToken in step.
 */
package com.brarovio.mrshopemart.hlp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class AppPreferences {
    private static final String TAG = AppPreferences.class.getSimpleName();

    Context context;
    SharedPreferences prefs;
    /**
     * Created once per instance and shared by all save methods; a value put but not yet committed
     * would be written by the next commit on this editor.
     */
    SharedPreferences.Editor editor;

    int mode = Context.MODE_PRIVATE;

    public AppPreferences(Context context) {
        this.context = context;

        prefs = this.context.getSharedPreferences("customjj", mode);
        editor = prefs.edit();
    }

    public void clearSession() {
        editor.putBoolean("isLoggedIn", false);
        // A null value makes SharedPreferences remove the key, so getUserToken afterwards returns
        // its default "-" rather than null.
        editor.putString("userToken", null);
        editor.commit();
    }

    public void saveLayoutColors(int layoutColor, int layoutColorCustom, int layoutColorCustomFlag, boolean layoutPremiumFlag, int layoutColorFont, int layoutColorIcon) {
        editor.putInt("layout_color", layoutColor);
        editor.putInt("layout_color_custom", layoutColorCustom);
        editor.putInt("layout_color_custom_flag", layoutColorCustomFlag);
        editor.putBoolean("layout_premium_flag", layoutPremiumFlag);
        editor.putInt("layout_color_font", layoutColorFont);
        editor.putInt("layout_color_icon", layoutColorIcon);
        editor.commit();
    }

    public void saveSplashSettings(int splashFlag, int splashColor, String splashLogo, int splashType) {
        editor.putInt("splash_flag", splashFlag);
        editor.putInt("splash_color", splashColor);
        editor.putString("splash_logo", splashLogo);
        editor.putInt("splash_type", splashType);
        editor.commit();
    }

    public void saveUserToken(String token) {
        // The flag and the token go in the same commit, so a reader never sees isLoggedIn true
        // without the token written with it.
        editor.putBoolean("isLoggedIn", true);
        editor.putString("userToken", token);
        editor.commit();
    }

    public void saveAppSettings(boolean layoutSilverFlag, boolean layoutGoldFlag, boolean layoutPlatinumFlag,
                                int whiteLabelFlag, String urlPrivacy, String urlTerm, String urlForgotPassword,
                                int driverHideMainFlag, int partnerHideMainFlag, int loginContactFlag, String loginContactNumber,
                                int allowSendFile) {
        editor.putBoolean("layout_silver_flag", layoutSilverFlag);
        editor.putBoolean("layout_gold_flag", layoutGoldFlag);
        editor.putBoolean("layout_platinum_flag", layoutPlatinumFlag);
        editor.putInt("white_label_flag", whiteLabelFlag);
        editor.putString("url_privacy", urlPrivacy);
        editor.putString("url_term", urlTerm);
        editor.putString("url_forgot_password", urlForgotPassword);
        editor.putInt("driver_hide_main_flag", driverHideMainFlag);
        editor.putInt("partner_hide_main_flag", partnerHideMainFlag);
        editor.putInt("login_contact_flag", loginContactFlag);
        editor.putString("login_contact_number", loginContactNumber);
        editor.putInt("allow_send_file", allowSendFile);

        // All twelve values land in one atomic commit.
        editor.commit();
    }

    public void saveAppViewResponse(String responseString) {
        editor.putString("app_view_response", responseString);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("isLoggedIn", false);
    }

    public String getUserToken() {
        // Returns "-" when no token is stored, both before the first login and after clearSession.
        // Callers that post it, such as the token refresh request, then send "-".
        return prefs.getString("userToken", "-");
    }

    public void saveDriverNotificationUri(String uri) {
        editor.putString("driver_notification_uri", uri);
        editor.commit();
    }

    public int getLayoutColor() {
        return prefs.getInt("layout_color", 0);
    }

    public int getLayoutColorCustom() {
        return prefs.getInt("layout_color_custom", 0);
    }

    public int getLayoutColorCustomFlag() {
        return prefs.getInt("layout_color_custom_flag", 0);
    }

    public boolean isPremiumLayout() {
        return prefs.getBoolean("layout_premium_flag", false);
    }

    public boolean isGoldLayout() {
        return prefs.getBoolean("layout_gold_flag", false);
    }

    public boolean isPlatinumLayout() {
        return prefs.getBoolean("layout_platinum_flag", false);
    }

    public int getWhiteLabelFlag() {
        return prefs.getInt("white_label_flag", 0);
    }


    public String getPrivacyUrl() {
        return prefs.getString("url_privacy", null);
    }

    public String getTermUrl() {
        return prefs.getString("url_term", null);
    }

    public String getForgotPasswordUrl() {
        return prefs.getString("url_forgot_password", null);
    }

    public int getDriverHideMainFlag() {
        return prefs.getInt("driver_hide_main_flag", 0);
    }

    public int getPartnerHideMainFlag() {
        return prefs.getInt("partner_hide_main_flag", 0);
    }

    public int getLoginContactFlag() {
        return prefs.getInt("login_contact_flag", 0);
    }

    public String getLoginContactNumber() {
        return prefs.getString("login_contact_number", null);
    }

    public int getAllowSendFile() {
        return prefs.getInt("allow_send_file", 0);
    }

    public int getLayoutColorFont() {
        // Defaults to Color.WHITE, while the other color getters default to 0, which as an ARGB
        // int is fully transparent black.
        return prefs.getInt("layout_color_font", Color.WHITE);
    }

    public boolean hasIconColorFlag() {
        // True only for a premium layout with icon flag 1. Premium true with icon 1 gives true,
        // premium false with icon 1 gives false, and any icon value other than 1 gives false.
        return isPremiumLayout() && prefs.getInt("layout_color_icon", 0) == 1;
    }

    public int getSplashFlag() {
        return prefs.getInt("splash_flag", 0);
    }

    public int getSplashColor() {
        return prefs.getInt("splash_color", 0);
    }

    public String getSplashLogo() {
        // Empty string rather than null when no splash logo was saved.
        return prefs.getString("splash_logo", "");
    }

    public int getSplashType() {
        return prefs.getInt("splash_type", 0);
    }

    public String getAppViewResponse() {
        // With nothing saved this returns the text {error:true}, which org.json accepts as an
        // object whose error field is true, so callers get a parsable value instead of null.
        return prefs.getString("app_view_response", "{error:true}");
    }

    public String getDriverNotificationUri() {
        // Null until saveDriverNotificationUri has run; the messaging service then falls back to
        // the default notification tone.
        return prefs.getString("driver_notification_uri", null);
    }

    // The driver and partner values below are stored by the sign-in part of the app.
    public boolean isDriver() {
        return prefs.getBoolean("is_driver", false);
    }

    public int getDriverId() {
        // 0 when no driver id has been stored.
        return prefs.getInt("driver_id", 0);
    }

    public boolean isPartnerEnabled() {
        return prefs.getBoolean("partner_enabled", false);
    }
}
