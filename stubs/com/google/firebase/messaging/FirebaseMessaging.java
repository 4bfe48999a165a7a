/*
 * Stand-in for Firebase Cloud Messaging (a cloud service, not served as a jar): topic subscriptions are kept
 * here, and a message pushed to a subscribed topic reaches the app as a local broadcast of MESSAGE_ACTION
 * with the message in the extra "messageReceived".
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    public static final String MESSAGE_ACTION = "com.google.firebase.MESSAGING_EVENT";
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** What the messaging server does when a message is sent to a topic. */
    public synchronized boolean push(Context context, String topic, String message) {
        if (!topics.contains(topic)) return false;
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(MESSAGE_ACTION).putExtra("messageReceived", message));
        return true;
    }
}
