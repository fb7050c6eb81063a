/*
 * Robolectric tests for book notifications: opting in from Settings with the permission granted or
 * denied, registering with the test backend, refreshing, turning off with a retry on resume,
 * handling incoming messages in BookMessagingService, and tapping the posted notification. Before
 * each test a backend is started, the messaging token is cleared and MainActivity is built and
 * settled. After each test the backend is stopped. The tests watch results in three places: the
 * backend's registrations and request log, the "push" preferences, and the texts and toasts the
 * activity shows. Helpers drive the looper until the asynchronous registration work is done.
 */
package com.cydenor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ui.PushSubscriptions;
import backend.BackendServer;
import com.google.firebase.messaging.FirebaseMessaging;
import host.Host;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The runtime permission the Enable button must request; enable() checks that it is the first
     * one in the last request.
     */
    static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    BackendServer server;
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void start() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Clears the token field so no token left from an earlier test makes registration look
        // already done.
        FirebaseMessaging.getInstance().token = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.settle(activity);
    }

    @After public void stop() { server.stop(); }

    /**
     * Preferences file the app writes its push state to; the tests read the install, secret,
     * status and pending_remove keys from it.
     */
    SharedPreferences push() { return app.getSharedPreferences("push", 0); }

    /** Runs the main looper (a second of clock at a time, so the status refresh runs) until the condition holds. */
    void await(BooleanSupplier done) throws Exception {
        // There is a 20-second wall-clock limit. Each pass advances the main looper's clock by one
        // second and then sleeps 50 ms of real time, so that work running outside the looper can
        // make progress before the condition is checked again.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    boolean shows(String text) { return Host.texts(activity.getWindow().getDecorView()).contains(text); }

    void click(String text) { Host.find(activity.getWindow().getDecorView(), text).performClick(); }

    /** Opens Settings, taps Enable and answers the permission request as the system does. */
    void enable(boolean grant) {
        activity.navigateTo("settings");
        click("Enable book notifications");
        // The request code is read back from the recorded request so that the result handler
        // receives the same code the activity asked with.
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The shadow application's permission state is changed before the callback, so any
        // permission check made inside onRequestPermissionsResult agrees with the result array.
        if (grant) shadowOf(app).grantPermissions(PERMISSION); else shadowOf(app).denyPermissions(PERMISSION);
        activity.onRequestPermissionsResult(request, new String[]{PERMISSION},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Firebase delivers a message with these data pairs. */
    void deliver(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException when the last key has no value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Starts the service with the messaging intent as Firebase would, with flags 0 and start
        // id 1.
        Robolectric.buildService(BookMessagingService.class, intent).create().startCommand(0, 1);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Opts in through Settings and waits until the backend holds the registration. */
    void optIn() throws Exception {
        enable(true);
        // Exactly one registration is expected: the single install id created by this opt-in.
        await(() -> server.registrations.size() == 1);
    }

    /** Taps the only notification: the system delivers its intent to the running MainActivity. */
    void tap() {
        // Takes the first posted notification's content PendingIntent and unwraps the Intent saved
        // in it. This throws if nothing was posted.
        Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // newIntent delivers the intent to the activity that is already running, rather than
        // building a second MainActivity.
        controller.newIntent(intent);
    }

    @Test public void enableRegistersWithTheBackend() throws Exception {
        enable(true);
        assertEquals("Connecting Android notifications\u2026", ShadowToast.getTextOfLatestToast());
        await(() -> shows("Registered for Android notifications. Book reminders are about every 4 hours; admin announcements may also arrive."));
        // Registrations are keyed by the install id saved in preferences. The default "?" makes a
        // missing id fail the lookup instead of matching a key.
        JSONObject sent = server.registrations.get(push().getString("install", "?"));
        assertEquals(push().getString("secret", ""), sent.getString("secret"));
        assertEquals(FirebaseMessaging.getInstance().getCurrentToken(), sent.getString("token"));
        // The secret sent to the backend must be the one saved locally and must be 64 characters
        // long.
        assertEquals(64, sent.getString("secret").length());
        assertTrue(server.log.contains("GET /native.php?action=config"));
    }

    @Test public void deniedPermissionLeavesNotificationsOff() {
        enable(false);
        assertEquals("Book notifications were not enabled.", ShadowToast.getTextOfLatestToast());
        assertFalse(PushSubscriptions.isOptedIn(app));
        assertFalse(server.log.contains("POST /native.php?action=register"));
    }

    @Test public void refreshReRegistersOnlyWhenOptedIn() throws Exception {
        activity.navigateTo("settings");
        click("Refresh connection");
        assertEquals("Enable book notifications first.", ShadowToast.getTextOfLatestToast());
        optIn();
        String install = push().getString("install", "");
        // With this flag off, the backend still accepts the registration. The status text then
        // tells the user that server credentials are still missing.
        server.fcmReady = false;
        click("Refresh connection");
        await(() -> shows("Device registered. The owner still needs to upload Firebase server credentials in /admin."));
        // Two register posts are expected: one from optIn and one from the Refresh tap.
        assertEquals(2, server.log.stream().filter(l -> l.equals("POST /native.php?action=register")).count());
        // The refresh keeps the install id, so it updates the same backend entry instead of
        // creating a new one.
        assertEquals(install, push().getString("install", ""));
        assertNotNull(server.registrations.get(install));
    }

    @Test public void turnOffRemovesTheRegistration() throws Exception {
        optIn();
        click("Turn off book notifications");
        await(() -> "Android book notifications are off.".equals(push().getString("status", "")));
        assertTrue(server.registrations.isEmpty());
        assertNull(FirebaseMessaging.getInstance().getCurrentToken());
        assertTrue(shows("App book notifications are off. Download progress notifications are separate."));
    }

    @Test public void failedRemovalIsRetriedOnResume() throws Exception {
        optIn();
        // Makes the backend fail remove calls, so turning off can only stop notifications inside
        // the app and must set pending_remove.
        server.failing.add("native.php:remove");
        click("Turn off book notifications");
        await(() -> push().getString("status", "").startsWith("Stopped in the app."));
        assertTrue(push().getBoolean("pending_remove", false));
        server.failing.clear();
        // The pause and resume cycle is what triggers the retried removal once the failure is
        // cleared.
        controller.pause().resume();
        await(() -> server.registrations.isEmpty());
        // The default is true, so this wait ends only when the key is present and set to false,
        // not when it is missing.
        await(() -> !push().getBoolean("pending_remove", true));
    }

    @Test public void messageIsNotifiedOncePerId() throws Exception {
        optIn();
        // The 200-character title is expected to arrive cut to its first 160 characters.
        String title = "t".repeat(200);
        deliver("title", title, "body", "New books this week", "message_id", "m1");
        // The same message_id "m1" with a different title and body must be dropped, so exactly one
        // notification is expected.
        deliver("title", "Again", "body", "Shown twice", "message_id", "m1");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(title.substring(0, 160), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New books this week", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void messageWhileOptedOutShowsNothing() {
        // The permission is granted but the user never opted in, so the opt-out state alone must
        // keep the message from being shown.
        shadowOf(app).grantPermissions(PERMISSION);
        deliver("title", "Hello", "body", "World", "message_id", "m2");
        assertTrue(notifications().isEmpty());
    }

    @Test public void tappedAnnouncementShowsItsDialogOverHome() throws Exception {
        optIn();
        deliver("title", "Eid sale", "body", "All books free", "message_id", "m3");
        tap();
        // Tapping an announcement keeps the home screen and shows the message as a dialog. The
        // positive button then moves to "explore" once the looper has run its posted work.
        assertEquals("home", activity.screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Eid sale", shadowOf(dialog).getTitle().toString());
        assertEquals("All books free", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("explore", activity.screen);
    }

    @Test public void tappedBookMessageOpensTheBookFromTheBackend() throws Exception {
        optIn();
        // The book_id extra makes the tap fetch book 111 from the catalog endpoint and open the
        // detail screen with it.
        deliver("title", "New", "body", "Read it", "book_id", "111", "message_id", "m4");
        tap();
        await(() -> activity.screen.equals("detail"));
        assertEquals(111, activity.currentBook.optLong("id"));
        assertTrue(server.log.contains("GET /catalog.php?action=book&id=111"));
    }

    @Test public void newTokenIsRegistered() throws Exception {
        optIn();
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2");
        Robolectric.buildService(BookMessagingService.class, token).create().startCommand(0, 1);
        // The new token must reach the backend under the existing install id without any user
        // action.
        await(() -> "token-2".equals(server.registrations.get(push().getString("install", "")).optString("token")));
        click("Refresh connection");
        // Three register posts by this point: one from optIn, one for the new token and one from
        // Refresh. The stored token stays "token-2".
        await(() -> server.log.stream().filter(l -> l.equals("POST /native.php?action=register")).count() == 3);
        assertEquals("token-2", server.registrations.get(push().getString("install", "")).optString("token"));
    }
}
