/*
 * Helpers shared by the Robolectric tests: they start the local ShopServer, store a session token,
 * and run the main looper until a condition holds or every tracked Volley request has finished.
 * trackRequests must run before the app queues anything, because the counter only sees events that
 * come after its listener is added. idleUntilAnswered then waits for that counter to reach zero.
 */
package com.brarovio.mrshopemart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.brarovio.mrshopemart.hlp.AppController;
import com.brarovio.mrshopemart.hlp.AppPreferences;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/** The server stand-in with fresh seed data, a signed-in session, and waiting for Volley's answers. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Queued events raise the count and finished events lower it, so zero means no request is
     * still outstanding.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();

    /** Counts the app's requests until they are answered; call before they are queued. */
    public static void trackRequests() {
        // Resetting to zero drops any count left from an earlier test, so a stale request cannot
        // hold up idleUntilAnswered.
        inFlight.set(0);
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
    }

    /**
     * The counter is registered before the server starts, so the first requests a screen sends are
     * counted.
     */
    public static ShopServer startServer() throws Exception {
        trackRequests();
        return ShopServer.start(ShopServer.SEED, ShopServer.PORT);
    }

    public static void signIn(String token) {
        // The token is written through AppPreferences, so any screen started afterwards finds a
        // signed-in session.
        new AppPreferences(RuntimeEnvironment.getApplication()).saveUserToken(token);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 500 rounds with a 20 ms sleep each, about ten seconds. The looper is idled
        // before each check, so responses already posted are delivered before the condition is
        // read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The sleep gives Volley's network threads time to finish work off the main thread.
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    /** Runs the main looper until every queued request is answered. */
    public static void idleUntilAnswered() throws InterruptedException {
        idleUntil(() -> inFlight.get() == 0);
    }
}
