// Stand-in for Firebase Cloud Messaging's entry point: one instance that keeps the device token.
package com.google.firebase.messaging;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    public static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** Runs the token jobs. */
    public final ExecutorService networkIoExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io"));
    /** The current token; MessagingRunnable kind 0 makes one when there is none, kind 1 drops it. */
    public volatile String token;
    public volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public String getCurrentToken() {
        return token;
    }
}
