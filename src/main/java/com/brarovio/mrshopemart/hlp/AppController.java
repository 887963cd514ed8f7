/*
 * Application subclass that, once Android calls onCreate, stores itself in a static field, makes
 * the system CookieManager accept cookies, starts Firebase from the firebase_api_key and
 * firebase_application_id string resources, and then subscribes to the AppUtils.FCM_TOPIC topic.
 * It also owns one Volley RequestQueue, created on first use. The two add methods feed that queue
 * after tagging each request, turning caching off and giving it a fixed-timeout policy; they
 * differ only in the timeout. Other classes reach this object through getInstance, which gives
 * null until onCreate has run.
 */
package com.brarovio.mrshopemart.hlp;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brarovio.mrshopemart.R;

public class AppController extends Application {
    public static final String TAG = AppController.class
            .getSimpleName();

    private RequestQueue requestQueue;

    /**
     * Assigned only in onCreate. getInstance and initFirebase both read it, so neither works
     * before the system has created the application.
     */
    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    private static void initFirebase() {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(instance.getString(R.string.firebase_api_key))
                .setApplicationId(instance.getString(R.string.firebase_application_id))
                .build();
        FirebaseApp.initializeApp(instance.getApplicationContext(), options);

        // Subscribe to the app's FCM topic
        FirebaseMessaging
                .getInstance()
                .subscribeToTopic(AppUtils.FCM_TOPIC);
    }

    /**
     * Requests with no tag, or an empty one, share TAG. Caching is turned off, so every request
     * goes to the network. A failed attempt is not retried: retry hands its error on to the
     * request's error listener.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);

        req.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Volley reads this in milliseconds, so 60000 is one minute per attempt.
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                // Fixed at 1, since retry below rethrows instead of counting an attempt.
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });

        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built with the application context, so the queue holds no activity and lives as long
            // as the process.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Same as addToRequestQueue except that getCurrentTimeout() returns 3600000 instead of 60000, sixty times
     * larger.
     */
    public <T> void addToRequestQueueLongRetry(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);

        req.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // 3600000 milliseconds is one hour per attempt.
                return 3600000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });

        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before initFirebase, which reads the string resources and the context through
        // this static field.
        instance = this;

        // Turns on cookie storage for the app's WebViews; the setting is global to the
        // CookieManager instance.
        CookieManager.getInstance().setAcceptCookie(true);

        initFirebase();
    }
}
