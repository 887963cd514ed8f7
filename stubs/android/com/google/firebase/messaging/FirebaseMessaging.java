/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (its server can't be had here): keeps
 * the topics the app subscribes to.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Takes any name; Firebase throws IllegalArgumentException for an invalid topic name.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
