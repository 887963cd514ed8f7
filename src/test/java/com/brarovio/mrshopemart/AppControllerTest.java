/*
 * Checks under Robolectric that AppController is the running application and set up Firebase, the
 * messaging topic and cookies at start, and that its queue methods give each request its tag,
 * timeout and retry policy.
 */
package com.brarovio.mrshopemart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    @Test
    public void startsAsTheManifestsApplication() {
        AppController app = AppController.getInstance();
        // Same object, not merely equal, so getInstance returns the manifest's application.
        assertTrue(RuntimeEnvironment.getApplication() == app);
        assertEquals(app.getString(R.string.firebase_api_key), FirebaseApp.getInstance().getOptions().getApiKey());
        assertEquals(app.getString(R.string.firebase_application_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        // Passes only if the subscription to FCM_TOPIC is recorded by the time the test runs.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(AppUtils.FCM_TOPIC));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void requestsGetTheDefaultTagTheirTimeoutAndNoRetry() {
        // Null listeners suffice because both requests are cancelled before anything could be
        // delivered.
        Request<String> plain = new StringRequest(AppUtils.URL_VIEW_APP, null, null);
        Request<String> tagged = new StringRequest(AppUtils.URL_VIEW_APP, null, null);
        // A null tag makes addToRequestQueue fall back to AppController.TAG.
        AppController.getInstance().addToRequestQueue(plain, null);
        AppController.getInstance().addToRequestQueueLongRetry(tagged, "mine");
        // Cancelled at once so nothing goes over the network; the tag and policy were already set
        // when the requests were queued.
        plain.cancel();
        tagged.cancel();

        assertEquals(AppController.TAG, plain.getTag());
        assertEquals(60000, plain.getRetryPolicy().getCurrentTimeout());
        assertEquals("mine", tagged.getTag());
        // 3600000 ms is one hour, against 60000 ms, one minute, for the plain queue.
        assertEquals(3600000, tagged.getRetryPolicy().getCurrentTimeout());

        // Volley sends a request again for as long as its policy's retry returns
        VolleyError timeout = new TimeoutError();
        // retry rethrowing the same error on the first timeout means neither policy sends a
        // request twice.
        assertSame(timeout, assertThrows(VolleyError.class, () -> plain.getRetryPolicy().retry(timeout)));
        assertSame(timeout, assertThrows(VolleyError.class, () -> tagged.getRetryPolicy().retry(timeout)));
    }
}
