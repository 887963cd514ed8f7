/*
 * Drives the app's push handling under Robolectric. Each test builds a data map with data and
 * passes it to FirebaseMessagingService.onMessageReceived as one RemoteMessage. push then reads
 * back the notification posted under the hash code of a key made from the category and ids, and
 * checks its title and text. opened checks which activity the notification's content intent starts
 * and returns that intent, so the test can check its extras. The last test instead refreshes the
 * token through FirebaseInstanceIDService against an in-process ShopServer and checks the push
 * token stored under each user token.
 */
package com.brarovio.mrshopemart.hlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brarovio.mrshopemart.TestSupport;
import com.brarovio.mrshopemart.act.act.AccountBalanceAct;
import com.brarovio.mrshopemart.act.itm.ItmVActivity;
import com.brarovio.mrshopemart.act.itm.itdca;
import com.brarovio.mrshopemart.act.msg.msgcvnac;
import com.brarovio.mrshopemart.act.ord.ordcpact;
import com.brarovio.mrshopemart.act.ord.ordetact;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so posted notifications can be read back by id and
     * counted.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads the arguments in pairs as key, value, key, value; a repeated key keeps its last value,
     * and an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    /** Delivers the message as the push service would; answers the notification posted under the key's id. */
    private Notification push(Map<String, String> data, String key) {
        // setupService creates the service and runs its onCreate before the message goes in, as
        // the system would.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The id is the key string's hashCode, so the caller's key must match the handler's
        // exactly, e.g. "6|i6" for category 6 with list_view_uid i6; any other key finds nothing,
        // and the next line throws NullPointerException.
        Notification notification = shadowOf(notifications).getNotification(key.hashCode());
        // Title and text are expected verbatim from the data's title and message values.
        assertEquals(data.get("title"), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(data.get("message"), notification.extras.getString(Notification.EXTRA_TEXT));
        return notification;
    }

    /**
     * Unwraps the intent that the content PendingIntent holds and checks the class of the activity
     * it starts.
     */
    private static Intent opened(Notification notification, Class<?> screen) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachCategoryOpensItsScreen() {
        // Category 6 is keyed on list_view_uid; view_uid is expected as the parent view uid and
        // list_view_uid as the item uid.
        Intent item = opened(push(data("category", "6", "title", "T6", "message", "M6", "view_uid", "v6", "list_view_uid", "i6"), "6|i6"), itdca.class);
        assertEquals("v6", item.getStringExtra(AppUtils.EXTRA_PARENT_VIEW_UID));
        assertEquals("i6", item.getStringExtra(AppUtils.EXTRA_ITEM_UID));
        // Category 7 is keyed on view_uid and passes it on as the item uid.
        assertEquals("v7", opened(push(data("category", "7", "title", "T7", "message", "M7", "view_uid", "v7"), "7|v7"), ItmVActivity.class)
                .getStringExtra(AppUtils.EXTRA_ITEM_UID));
        // Category 10 carries no id, so its key is built from the message text, "10|M10".
        Notification balance = push(data("category", "10", "title", "T10", "message", "M10"), "10|M10");
        opened(balance, AccountBalanceAct.class);
        // Balance pushes use the plain JGJK channel, unlike the driver orders further down.
        assertEquals("JGJK", balance.getChannelId());
        // A chat key joins from_type, from_view_uid, to_type and to_view_uid; to_type arrives as
        // the string "2" and is expected back as an int extra.
        Intent chat = opened(push(data("category", "0", "title", "T0", "message", "M0", "from_type", "1", "from_view_uid", "f",
                "to_type", "2", "to_view_uid", "t"), "0|1|f|2|t"), msgcvnac.class);
        assertEquals(2, chat.getIntExtra(AppUtils.EXTRA_TO_TYPE, 0));
        // No app task is set here, so no chat screen is on top and no broadcast may be sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void anOrderOpensItsPaymentOnlyForStatusOne() {
        // Only order_status 1 opens ordcpact; status 3 opens ordetact with view_uid as its view
        // uid.
        opened(push(data("category", "4", "title", "T", "message", "M", "view_uid", "o1", "order_status", "1"), "4|o1"), ordcpact.class);
        assertEquals("o2", opened(push(data("category", "4", "title", "T", "message", "M", "view_uid", "o2", "order_status", "3"), "4|o2"), ordetact.class)
                .getStringExtra(AppUtils.EXTRA_VIEW_UID));
        // A missing order_status also opens ordetact, like any status other than 1.
        opened(push(data("category", "4", "title", "T", "message", "M", "view_uid", "o3"), "4|o3"), ordetact.class);
    }

    @Test
    public void ordersWhoseKeysEndAlikeKeepTheirOwnNotificationAndScreen() {
        // The two view uids share the ending -1024 and differ only at the sixth character from the
        // end, so the keys' hash codes differ by 31^5 = 28629151 and each push gets its own id.
        Notification first = push(data("category", "9", "title", "T", "message", "M", "view_uid", "a-1024"), "9|a-1024");
        push(data("category", "9", "title", "T", "message", "M", "view_uid", "b-1024"), "9|b-1024");
        // A count of 2 shows the second push did not replace the first notification.
        assertEquals(2, shadowOf(notifications).size());
        // The intent is read after the second push, so it fails if both notifications share one
        // pending intent that the second order's extras updated.
        assertEquals("a-1024", opened(first, ordetact.class).getStringExtra(AppUtils.EXTRA_VIEW_UID));
    }

    @Test
    public void driverOrdersRingTheStoredToneOnItsOwnChannel() {
        // With no saved tone, the driver channel id ends in notification_sound, and category 9
        // opens ordetact with order type 1.
        Notification plain = push(data("category", "9", "title", "T", "message", "M", "view_uid", "d1"), "9|d1");
        assertEquals("JGJK_DRIVER_notification_sound", plain.getChannelId());
        assertEquals(1, opened(plain, ordetact.class).getIntExtra(AppUtils.EXTRA_ORDER_TYPE, 0));

        // Once a tone URI is saved, the channel id ends in 42, the URI's last segment. This gives
        // each tone its own channel, since Android keeps the sound a channel was created with.
        new AppPreferences(app).saveDriverNotificationUri("content://media/internal/audio/media/42");
        assertEquals("JGJK_DRIVER_42", push(data("category", "9", "title", "T", "message", "M", "view_uid", "d2"), "9|d2").getChannelId());
    }

    @Test
    public void anOpenChatIsAlsoToldThroughABroadcast() {
        // Makes msgcvnac the top activity of the app's only task, so the app finds the chat screen
        // open.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, msgcvnac.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));

        // This is the same chat push as in the first test, but now a broadcast is expected as well
        // as the notification.
        push(data("category", "0", "title", "T", "message", "M", "from_type", "1", "from_view_uid", "f", "to_type", "2", "to_view_uid", "t"), "0|1|f|2|t");
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcast repeats sender and receiver; both types go out as ints, although the data
        // holds them as strings.
        assertEquals(AppUtils.ACTION_MESSAGE_RECEIVED, broadcasts.get(0).getAction());
        assertEquals("f", broadcasts.get(0).getStringExtra(AppUtils.EXTRA_FROM_VIEW_UID));
        assertEquals(1, broadcasts.get(0).getIntExtra(AppUtils.EXTRA_FROM_TYPE, 0));
        assertEquals("t", broadcasts.get(0).getStringExtra(AppUtils.EXTRA_TO_VIEW_UID));
        assertEquals(2, broadcasts.get(0).getIntExtra(AppUtils.EXTRA_TO_TYPE, 0));
    }

    @Test
    public void anUnknownCategoryPostsNothing() {
        // push is bypassed here because it would throw on the missing notification; category 5 is
        // expected to post nothing.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data("category", "5", "title", "T")));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aRefreshedTokenReachesTheServer() throws Exception {
        // The server listens in-process on the fixed PORT, and stopping it in finally frees that
        // port for later tests.
        ShopServer server = TestSupport.startServer();
        try {
            // Signs in as token-driver, so the first refresh is stored under that user token.
            TestSupport.signIn("token-driver");
            Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
            TestSupport.idleUntilAnswered();
            // After sign-out, the second refresh goes under "-", which the server accepts without
            // a user.
            new AppPreferences(app).clearSession();
            Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
            TestSupport.idleUntilAnswered();
            // Both entries must hold the same value, because FirebaseInstanceId hands out one
            // token for the whole process.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushToken("token-driver"));
            assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushToken("-"));
        } finally {
            server.stop();
        }
    }
}
