package com.brarovio.mrshopemart.hlp;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.a.a.n;
import com.a.a.o;
import com.a.a.r;
import com.a.a.u;
import com.google.firebase.a_2;
import com.google.firebase.b_2;
import com.brarovio.mrshopemart.R;

/**
 * Process-wide entry point; onCreate stores the single instance that getInstance returns, so
 * getInstance yields null until the system has created the application.
 */
public class AppController extends Application {
    public static final String TAG = AppController.class
            .getSimpleName();

    private o requestQueue;

    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Reads resources through instance, so it may run only after onCreate has assigned it.
     */
    private static void initFirebase() {
        b_2 options = new b_2.a()
                .a(instance.getString(R.string.firebase_api_key))
                .b(instance.getString(R.string.firebase_application_id))
                .a();
        a_2.a(instance.getApplicationContext(), options);

        // Subscribe to the app's FCM topic
        com.google.firebase.messaging.a
                .a()
                .a(AppUtils.FCM_TOPIC);
    }

    /**
     * Requests with no tag, or an empty one, share TAG. Caching is turned off, so every request
     * goes to the network.
     */
    public <T> void addToRequestQueue(n<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);

        req.setRetryPolicy(new r() {
            @Override
            public int a() {
                return 60000;
            }

            @Override
            public int b() {
                return 1;
            }

            @Override
            public void a(u error) { }
        });

        getRequestQueue().a(req);
    }

    /**
     * Created lazily on first use from the application context. The null check is not
     * synchronized, so first use is expected on one thread.
     */
    public o getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = com.a.a.a.o.a(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Same as addToRequestQueue except that a() returns 3600000 instead of 60000, sixty times
     * larger.
     */
    public <T> void addToRequestQueueLongRetry(n<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);

        req.setRetryPolicy(new r() {
            @Override
            public int a() {
                return 3600000;
            }

            @Override
            public int b() {
                return 1;
            }

            @Override
            public void a(u error) { }
        });

        getRequestQueue().a(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must stay before initFirebase, which reads instance.
        instance = this;

        // Cookies are accepted process-wide for every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);

        initFirebase();
    }
}
