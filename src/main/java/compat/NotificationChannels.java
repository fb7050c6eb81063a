/*
 * The notification calls that exist only from API 26, kept apart so callers reach them behind
 * their own version check: one channel for download progress, one for book messages, builders
 * bound to each, and starting a foreground service.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public abstract class NotificationChannels {
    public static final String DOWNLOAD_CHANNEL = "downloads";
    public static final String PUSH_CHANNEL = "book_messages";

    /**
     * Low importance, so progress updates appear without sound.
     */
    public static NotificationChannel createDownloadChannel() {
        return new NotificationChannel(DOWNLOAD_CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureDownloadChannel(NotificationChannel channel) {
        channel.setDescription("Progress of PDF downloads");
        channel.setShowBadge(false);
    }

    public static Notification.Builder downloadBuilder(Context context) {
        return new Notification.Builder(context, DOWNLOAD_CHANNEL);
    }

    public static NotificationChannel createPushChannel() {
        return new NotificationChannel(PUSH_CHANNEL, "Book notifications", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configurePushChannel(NotificationChannel channel) {
        channel.setDescription("Book reminders and announcements");
        channel.enableVibration(true);
    }

    public static Notification.Builder pushBuilder(Context context) {
        return new Notification.Builder(context, PUSH_CHANNEL);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
