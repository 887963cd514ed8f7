/*
 * Stand-in for Firebase's FirebaseInstanceIdService (no served Firebase version still has it): a
 * plain Service; a token refresh is the host's call to onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
