/*
 * Turns incoming push messages into notifications. It returns early unless the "opted" flag in the
 * "push" preferences is set and PushSubscriptions allows notifications. When the message has no
 * data map, one is built from the raw bundle. Title and body are clamped, the book id is parsed,
 * and the message is dropped if its id is already recorded in the "push-seen" preferences.
 * Otherwise it posts a notification that opens MainActivity with the book extras. A new token is
 * handed to a FileImportTask on PushSubscriptions' executor, but only when the user is opted in
 * and notifications are allowed.
 */
package com.cydenor.books;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Build;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.net.BundleParcelable;
import app.net.FileImportTask;

import app.ui.PushSubscriptions;
import compat.NotificationChannels;

public class BookMessagingService extends FirebaseMessagingService {
    @Override public final void onMessageReceived(BundleParcelable message) {
        // Returning here comes before the de-duplication step, so a message refused here is never
        // recorded as seen.
        if (!getApplicationContext().getSharedPreferences("push", MODE_PRIVATE).getBoolean("opted", false) || !PushSubscriptions.areNotificationsAllowed(this)) return;
        BaseBundle bundle = message.bundle;
        // The map is built only when data is null, and only String values are kept.
        if (message.data == null) {
            // Collect the string payload, skipping the transport's own keys.
            ArrayMap<String, String> collected = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Keys that start with "google." or "gcm.", and the keys "from", "message_type"
                // and "collapse_key", are left out of the payload map.
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) collected.put(key, (String) value);
            }
            message.data = collected;
        }
        SimpleArrayMap<String, String> data = message.data;
        String title = data.getOrDefault("title", "Quillon Books \ud83d\udcda");
        String body = data.getOrDefault("body", "A new chapter is waiting for you.");
        if (title.length() > 160) title = title.substring(0, 160);
        if (body.length() > 1000) body = body.substring(0, 1000);
        long bookId = 0L;
        // A missing or non-numeric book_id leaves bookId at 0; for example, "abc" throws inside
        // parseLong and the 0 stays.
        try { bookId = Long.parseLong(data.getOrDefault("book_id", "0")); } catch (Exception ignored) {}
        String messageId = data.getOrDefault("message_id", "");
        // The message id is looked up in this order: the data map's message_id, then the bundle's
        // google.message_id, then the bundle's message_id, and last a value made from the current
        // time.
        if (messageId.isEmpty()) {
            messageId = bundle.getString("google.message_id");
            if (messageId == null) messageId = bundle.getString("message_id");
        }
        if (messageId == null) messageId = "book-" + System.currentTimeMillis();
        String seenKey = "seen-" + messageId;
        SharedPreferences seen = getSharedPreferences("push-seen", MODE_PRIVATE);
        if (seen.contains(seenKey)) return;
        // Once more than 1000 ids are stored, the whole set is cleared before the new id is
        // written, so ids seen earlier can be shown again.
        if (seen.getAll().size() > 1000) seen.edit().clear().apply();
        seen.edit().putLong(seenKey, System.currentTimeMillis()).apply();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) { NotificationChannel channel = NotificationChannels.createPushChannel(); NotificationChannels.configurePushChannel(channel); manager.createNotificationChannel(channel); }
        // Masking keeps the low 30 bits, so the id is never negative and lies between 1000 and
        // 1073742823. For example, a hash of -1 gives 0x3fffffff + 1000 = 1073742823. A given
        // message id always maps to the same notification id and request code.
        int id = (messageId.hashCode() & 0x3fffffff) + 1000;
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("push_book", bookId).putExtra("push_title", title).putExtra("push_body", body);
        PendingIntent pending = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = Build.VERSION.SDK_INT >= 26 ? NotificationChannels.pushBuilder(this) : new Notification.Builder(this);
        notification.setSmallIcon(R.drawable.ic_book).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true).setCategory(Notification.CATEGORY_RECOMMENDATION).setVisibility(Notification.VISIBILITY_PRIVATE);
        // Builders made for API levels below 26 have no channel, so default sound, vibration and
        // lights are set here.
        if (Build.VERSION.SDK_INT < 26) notification.setDefaults(android.app.Notification.DEFAULT_ALL);
        manager.notify(id, notification.build());
    }
    @Override public final void onNewToken(String token) { Context context = getApplicationContext(); if (PushSubscriptions.isOptedIn(context) && PushSubscriptions.areNotificationsAllowed(context)) PushSubscriptions.executor.execute(new FileImportTask(context, token, 6)); }
}
