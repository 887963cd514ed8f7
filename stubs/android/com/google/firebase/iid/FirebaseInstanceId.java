/*
 * Stand-in for Firebase's FirebaseInstanceId (the Firebase push service can't be had here): hands
 * out one push token per process, made here instead of by Firebase's server.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here; Firebase can return null before a token exists.
     */
    public String getToken() {
        return token;
    }
}
