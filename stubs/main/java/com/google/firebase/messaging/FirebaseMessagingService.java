// Stand-in for Firebase Cloud Messaging's service base class: turns the intents it is started with into c(message) and d(token).
// Intents: action "com.google.firebase.MESSAGING_EVENT", the message's data as string extras (e.g. "title", "body",
// "book_id", "message_id", "google.message_id"), delivered as c(new BundleParcelable(extras));
// action "com.google.firebase.messaging.NEW_TOKEN" with string extra "token", delivered as d(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.net.BundleParcelable;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public abstract void c(BundleParcelable message);

    public abstract void d(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            c(new BundleParcelable(extras == null ? new Bundle() : extras));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            // The delivered token is the current one from now on, as FirebaseMessaging.f() answers.
            FirebaseMessaging.c().token = intent.getStringExtra("token");
            d(FirebaseMessaging.c().token);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
