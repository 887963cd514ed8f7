/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (its server can't be had here):
 * a plain Service; a push message is the host's call to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
