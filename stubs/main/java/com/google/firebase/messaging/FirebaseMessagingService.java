// Stand-in for Firebase Cloud Messaging's service base class: turns the intents it is started with into onMessageReceived(message) and onNewToken(token).
// Intents: action "com.google.firebase.MESSAGING_EVENT", the message's data as string extras (e.g. "title", "body",
// "book_id", "message_id", "google.message_id"), delivered as onMessageReceived(new BundleParcelable(extras));
// action "com.google.firebase.messaging.NEW_TOKEN" with string extra "token", delivered as onNewToken(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.net.BundleParcelable;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public abstract void onMessageReceived(BundleParcelable message);

    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new BundleParcelable(extras == null ? new Bundle() : extras));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            // The delivered token is the current one from now on, as FirebaseMessaging.getCurrentToken() answers.
            FirebaseMessaging.getInstance().token = intent.getStringExtra("token");
            onNewToken(FirebaseMessaging.getInstance().token);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
