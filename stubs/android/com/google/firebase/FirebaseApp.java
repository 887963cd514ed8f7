/*
 * Stand-in for Firebase's FirebaseApp (the Firebase push service can't be had here): keeps the
 * options the app was set up with. Only the members that the app calls, plus the readers that show
 * its set-up.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        instance = new FirebaseApp(options);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // Gives null before initializeApp; Firebase throws IllegalStateException instead.
        return instance;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
