/*
 * Turns data-only FCM messages into system notifications. onMessageReceived hands the data map to
 * showDataNotification, which switches on the numeric "category" field. That switch picks the
 * screen to open, its extras, a notification id hashed from identifying fields, the tone and the
 * channel; unknown categories show nothing. For chat messages (category 0) it also uses
 * getTopActivity to check whether the conversation screen is in front, and if so broadcasts the
 * message to it. showNotification then builds the notification, first creating a channel on
 * Android 8.0 and later.
 */
package com.brarovio.mrshopemart.hlp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.act.act.AccountBalanceAct;
import com.brarovio.mrshopemart.act.itm.ItmVActivity;
import com.brarovio.mrshopemart.act.itm.itdca;
import com.brarovio.mrshopemart.act.msg.msgcvnac;
import com.brarovio.mrshopemart.act.ord.ordcpact;
import com.brarovio.mrshopemart.act.ord.ordetact;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private void showDataNotification(Map<String, String> data) {
        Intent intent;
        PendingIntent pendingIntent;
        Uri alarmSound;
        int notificationId;
        // Stays 0 except in category 9, where 1 selects a channel named after the chosen tone.
        int channelType = 0;

        String title;
        String body;

        // A missing or non-numeric category makes Integer.parseInt throw NumberFormatException
        // before anything is shown; the same holds for from_type and to_type in category 0.
        int category = Integer.parseInt(data.get("category"));

        switch (category) {
            case 0:
                title = data.get("title");
                body = data.get("message");

                int fromType = Integer.parseInt(data.get("from_type"));
                String fromViewUid = data.get("from_view_uid");
                int toType = Integer.parseInt(data.get("to_type"));
                String toViewUid = data.get("to_view_uid");

                intent = new Intent(this, msgcvnac.class);
                intent.putExtra(AppUtils.EXTRA_TO_TYPE, toType);
                intent.putExtra(AppUtils.EXTRA_TO_VIEW_UID, toViewUid);
                intent.putExtra(AppUtils.EXTRA_FROM_VIEW_UID, fromViewUid);
                intent.putExtra(AppUtils.EXTRA_FROM_TYPE, fromType);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // All five sender and receiver fields go into the key, e.g. "0|1|ab|2|cd". Later
                // messages in the same conversation replace one notification, while other
                // conversations get their own.
                notificationId = hashToId(category + "|" + fromType + "|" + fromViewUid + "|" + toType + "|" + toViewUid);
                // The notification id is the request code, because extras are not used when
                // matching intents: with FLAG_UPDATE_CURRENT, only a later notification in the
                // same slot updates the extras of this one.
                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                ComponentName cn = getTopActivity();

                if (cn != null) {
                    // With the conversation screen already in front, the notification is still
                    // shown, and a broadcast carrying the same four extras lets that screen react.
                    // The early return keeps the shared showNotification at the end from running a
                    // second time.
                    if (cn.getClassName().equals(msgcvnac.class.getName())) {
                        showNotification(notificationId, pendingIntent, title, body, alarmSound, channelType);

                        Intent i = new Intent(AppUtils.ACTION_MESSAGE_RECEIVED);
                        i.putExtra(AppUtils.EXTRA_TO_TYPE, toType);
                        i.putExtra(AppUtils.EXTRA_TO_VIEW_UID, toViewUid);
                        i.putExtra(AppUtils.EXTRA_FROM_VIEW_UID, fromViewUid);
                        i.putExtra(AppUtils.EXTRA_FROM_TYPE, fromType);
                        sendBroadcast(i);

                        return;
                    }
                }
                // With no top activity, or a different one, control falls through to the single
                // showNotification call after the switch.
                break;
            case 9:
                title = data.get("title");
                body = data.get("message");
                String viewUid = data.get("view_uid");

                intent = new Intent(this, ordetact.class);
                // Only this case passes EXTRA_ORDER_TYPE, with 1; category 4 opens ordetact
                // without it.
                intent.putExtra(AppUtils.EXTRA_ORDER_TYPE, 1);
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, viewUid);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationId = hashToId(category + "|" + viewUid);

                AppPreferences prefs = new AppPreferences(this);
                String driverNotificationUri = prefs.getDriverNotificationUri();
                // A tone saved through AppPreferences.saveDriverNotificationUri wins; otherwise
                // the default notification sound is used.
                alarmSound = driverNotificationUri != null ? Uri.parse(driverNotificationUri) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channelType = 1;

                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 6:
                title = data.get("title");
                body = data.get("message");
                viewUid = data.get("view_uid");
                String itemUid = data.get("list_view_uid");

                intent = new Intent(this, itdca.class);
                intent.putExtra(AppUtils.EXTRA_ITEM_UID, itemUid);
                intent.putExtra(AppUtils.EXTRA_PARENT_VIEW_UID, viewUid);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Keyed on list_view_uid, so there is one notification per item regardless of
                // view_uid.
                notificationId = hashToId(category + "|" + itemUid);
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 7:
                title = data.get("title");
                body = data.get("message");
                viewUid = data.get("view_uid");

                intent = new Intent(this, ItmVActivity.class);
                intent.putExtra(AppUtils.EXTRA_ITEM_UID, viewUid);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationId = hashToId(category + "|" + viewUid);
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 4:
                title = data.get("title");
                body = data.get("message");
                viewUid = data.get("view_uid");

                // Only order_status "1" opens ordcpact; any other value, or no value, opens
                // ordetact. The null check runs first so that a missing field does not throw.
                if (data.get("order_status") != null && data.get("order_status").equals("1")) {
                    intent = new Intent(this, ordcpact.class);
                }
                else {
                    intent = new Intent(this, ordetact.class);
                }
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, viewUid);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationId = hashToId(category + "|" + viewUid);
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 10:
                title = data.get("title");
                body = data.get("message");

                intent = new Intent(this, AccountBalanceAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The id comes from the message text, so an identical repeated message replaces
                // its notification while different texts stack.
                notificationId = hashToId(category + "|" + body);
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            default:
                // Unknown categories return without any notification.
                return;
        }

        showNotification(notificationId, pendingIntent, title, body, alarmSound, channelType);
    }

    /**
     * The id depends on every character of s, so keys that only end alike, such as "4|1234" and
     * "9|1234", get their own notifications.
     */
    private int hashToId(String s) {
        // The result may be negative; both notify ids and PendingIntent request codes accept any
        // int.
        return s.hashCode();
    }

    public void showNotification(int notificationId, PendingIntent pendingIntent, String title, String body, Uri tone, int channelType) {
        Notification.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            if (channelType == 1)
                channel = new NotificationChannel("JGJK_DRIVER_" + tone.getLastPathSegment(), "JGJK DRIVER Name", NotificationManager.IMPORTANCE_DEFAULT);
            else
                channel = new NotificationChannel("JGJK", "JGJK Name", NotificationManager.IMPORTANCE_DEFAULT);

            if (channelType == 1)
                channel.setDescription("JGJK DRIVER Channel");
            else
                channel.setDescription("JGJK Channel");

            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // Pattern in milliseconds: no delay, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);

            channel.setSound(
                    tone,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());

            // Creating a channel whose id already exists leaves just one channel, so repeating
            // this for every notification adds none.
            notificationManager.createNotificationChannel(channel);

            if (channelType == 1)
                notificationBuilder = new Notification.Builder(this, "JGJK_DRIVER_" + tone.getLastPathSegment());
            else
                notificationBuilder = new Notification.Builder(this, "JGJK");
        }
        else {
            notificationBuilder = new Notification.Builder(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An empty pattern here, unlike the 1000/500/1000 pattern given to the channel on
                // Android 8.0 and later.
                notificationBuilder.setVibrate(new long[0]);
            }
        }

        notificationBuilder
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.icon)
                .setSound(tone)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; title and body come from its "title" and "message" keys.
        showDataNotification(remoteMessage.getData());
    }

    /**
     * Returns null when there are no tasks. From Android 6.0 it looks at the first of the app's
     * own tasks; on earlier versions it takes the first running task from getRunningTasks(1).
     */
    public ComponentName getTopActivity() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName cn = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List< ActivityManager.AppTask > appTasks = am.getAppTasks();
            if (appTasks.size() > 0) cn = appTasks.get(0).getTaskInfo().topActivity;
        }
        else {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks.size() > 0) cn = tasks.get(0).topActivity;
        }

        return cn;
    }
}
