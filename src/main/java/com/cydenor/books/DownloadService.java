/*
 * A foreground service that runs PDF downloads kept as rows in a BookDatabase "tasks" table.
 * sendCommand starts it with an action (pause, cancel or start) and a task id. onStartCommand
 * updates the task's status and then submits a DownloadWorker to a single-thread executor. To stop
 * the transfer in progress, the command path matches the task against activeId, adds its id to
 * cancelledIds and disconnects connection. finishDownload checks that the downloaded ".part" file
 * is a PDF, moves it into place, copies it to the public Downloads folder and marks the task
 * completed. onCreate, onTimeout and onDestroy adjust task statuses and manage a partial wake
 * lock.
 */
package com.cydenor.books;

import compat.NotificationChannels;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.DownloadRecord;
import app.ui.BookDatabase;
import app.ui.BookApi;
import app.ui.DownloadWorker;
import app.ui.AuthorSession;

public class DownloadService extends Service {
    /**
     * Set to true in onCreate and false in onDestroy, and static so it can be read without a
     * service instance.
     */
    public static volatile boolean running;
    /**
     * A single thread means each submitted DownloadWorker waits until the one before it has
     * finished.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public BookDatabase database;
    public PowerManager.WakeLock wakeLock;
    public volatile HttpURLConnection connection;
    public volatile String activeId = "";
    public volatile boolean paused = false;
    public long byteCount;
    /**
     * Ids are added on pause or cancel and removed on start. The set is concurrent because it is
     * touched from both the main thread and the worker thread.
     */
    public final Set<String> cancelledIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void sendCommand(Context context, String action, String id) {
        Intent intent = new Intent(context, DownloadService.class).setAction(action).putExtra("id", id);
        // A service started through startForegroundService must soon call startForeground, which
        // onStartCommand does before any other step.
        if (Build.VERSION.SDK_INT >= 26) NotificationChannels.startForegroundService(context, intent); else context.startService(intent);
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted first, even when the intent is null (a sticky
        // restart) or the id is unknown, so that requirement is met on every path.
        startForeground(41, notification("Preparing download…", 0, -1, ""));
        if (intent != null) {
            String id = intent.getStringExtra("id");
            String action = intent.getAction();
            if (id != null) {
                DownloadRecord record = database.getTask(id);
                if ("pause".equals(action) || "cancel".equals(action)) {
                    cancelledIds.add(id);
                    // Pausing the active task gives "pausing" because its transfer is still being
                    // torn down. Pausing any other task gives "paused", and cancelling gives
                    // "cancelled". A status is written only if the row exists.
                    if (record != null) database.updateTaskStatus(id, "pause".equals(action) ? (id.equals(activeId) ? "pausing" : "paused") : "cancelled", "");
                    if (id.equals(activeId) && connection != null) connection.disconnect();
                    if ("cancel".equals(action) && record != null) {
                        new File(record.path + ".part").delete();
                        // The ".part" file is always deleted. The final file and the row are
                        // removed only for tasks that were not completed, so a completed task
                        // keeps its PDF and row, with the status set to "cancelled".
                        if (!"completed".equals(record.status)) { new File(record.path).delete(); database.getWritableDatabase().delete("tasks", "id=?", new String[]{id}); }
                    }
                } else if ("start".equals(action) && record != null && !id.equals(activeId) && !"completed".equals(record.status) && !"pausing".equals(record.status)) {
                    cancelledIds.remove(id);
                    database.updateTaskStatus(id, "queued", "");
                }
            }
        }
        // A worker is submitted after every command, whatever its action. START_STICKY allows the
        // system to restart the service with a null intent, which the null check above handles.
        worker.execute(new DownloadWorker(this, 0));
        return START_STICKY;
    }

    public final void finishDownload(DownloadRecord record, File partial, long total) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(partial, "r")) {
            byte[] head = new byte[5];
            // Reject anything that does not start with the PDF signature.
            if (file.read(head) != 5 || !new String(head, "US-ASCII").equals("%PDF-")) { partial.delete(); database.updateProgress(record.id, 0L, -1L); throw new IOException("Source did not return a PDF file. Try another download link."); }
        }
        // A pause or cancel that arrived during the transfer stops here, before the rename,
        // leaving the ".part" file in place.
        if (cancelledIds.contains(record.id) || paused) throw new InterruptedIOException("Paused");
        File output = new File(record.path); if (!partial.renameTo(output)) throw new IOException("Could not save the completed PDF.");
        String publicUri = "", warning = "";
        try { publicUri = saveToDownloads(this, output, record.title, record.id); }
        catch (Exception error) { warning = "PDF saved in app. Public Downloads export failed; use Save copy in the reader."; }
        ContentValues values = new ContentValues();
        values.put("status", "completed"); values.put("done", total); values.put("total", total);
        values.put("public_uri", publicUri); values.put("error", warning);
        database.updateTask(record.id, values);
        AuthorSession.sendEvent(this, record.book, "download_complete");
    }
    /**
     * On a foreground-service timeout, running tasks are marked paused, the transfer is cut and
     * the service stops.
     */
    @Override public final void onTimeout(int startId, int fgsType) { paused = true; if (connection != null) connection.disconnect(); database.getWritableDatabase().execSQL("UPDATE tasks SET status='paused' WHERE status='running'"); stopForeground(true); stopSelf(); }
    @Override public final IBinder onBind(Intent intent) { return null; }
    /**
     * The wake lock times out after 6*60*60*1000 = 21,600,000 ms if it is never released. Rows
     * left "running" by a previous process go back to "queued", and rows left "pausing" become
     * "paused".
     */
    @Override public final void onCreate() { super.onCreate(); running = true; database = new BookDatabase(this); PowerManager power = (PowerManager) getSystemService(POWER_SERVICE); wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuillonBooks:downloads"); wakeLock.acquire(6 * 60 * 60 * 1000L); if (Build.VERSION.SDK_INT >= 26) { NotificationChannel channel = NotificationChannels.createDownloadChannel(); NotificationChannels.configureDownloadChannel(channel); ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel); } database.getWritableDatabase().execSQL("UPDATE tasks SET status='queued' WHERE status='running'"); database.getWritableDatabase().execSQL("UPDATE tasks SET status='paused' WHERE status='pausing'"); }
    /**
     * Setting paused and disconnecting stop a transfer in progress, and shutdown lets
     * already-submitted workers finish but accepts no new ones.
     */
    @Override public final void onDestroy() { running = false; paused = true; if (connection != null) connection.disconnect(); worker.shutdown(); if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); super.onDestroy(); }

    public final Notification notification(String title, long done, long total, String id) {
        // Every content intent shares request code 0, so FLAG_UPDATE_CURRENT replaces the one
        // before it.
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("downloads", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationChannels.downloadBuilder(this) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_book).setContentTitle("Quillon Books · " + title).setContentText(BookApi.formatSize(done) + (total > 0 ? " / " + BookApi.formatSize(total) : "")).setContentIntent(content).setOngoing(true).setOnlyAlertOnce(true);
        // Progress is done*100/total, capped at 100. For example, 30 MB of 120 MB shows 25. A
        // total of 0 or less shows an indeterminate bar.
        if (total > 0) builder.setProgress(100, (int) Math.min(100, done * 100 / total), false); else builder.setProgress(0, 0, true);
        if (!id.isEmpty()) {
            // Using the task id's hash as the request code gives each task its own pause intent.
            // The action is added only for a non-empty id, so the placeholder notification from
            // onStartCommand, which passes "", has none.
            PendingIntent pause = PendingIntent.getService(this, id.hashCode(), new Intent(this, DownloadService.class).setAction("pause").putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(0, "Pause", pause).build());
        }
        return builder.build();
    }

    public static String saveToDownloads(DownloadService context, File source, String title, String id) throws IOException {
        String name = buildFileName(title, id);
        // On API 29 and above, IS_PENDING=1 hides the entry until the copy has finished, and it is
        // then set to 0. On any failure the MediaStore row is deleted and the exception rethrown.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, name); values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf"); values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Quillon Books"); values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Downloads folder unavailable");
            try {
                try (OutputStream output = context.getContentResolver().openOutputStream(uri); InputStream input = new FileInputStream(source)) {
                    if (output == null) throw new IOException("Cannot open Downloads"); byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0); context.getContentResolver().update(uri, values, null, null); return uri.toString();
            } catch (Exception e) { context.getContentResolver().delete(uri, null, null); throw e; }
        }
        // On older versions the copy goes straight into a subfolder of the public Downloads
        // directory, and FileOutputStream overwrites any file of the same name. The media scanner
        // is then told about the new file.
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) throw new IOException("Storage permission not granted; use Save copy.");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Quillon Books"); if (!folder.exists()) folder.mkdirs();
        File destination = new File(folder, name); try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(destination)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read); }
        MediaScannerConnection.scanFile(context, new String[]{destination.toString()}, new String[]{"application/pdf"}, null); return destination.toString();
    }
    /**
     * The characters / : * ? " < > | and control characters become spaces. The result is trimmed,
     * cut to 90 characters, and replaced by a fixed default if empty, then the first 8 characters
     * of the id are added. For example, "War: Peace?" with id "a1b2c3d4e5" gives "War
     * Peace-a1b2c3d4.pdf". An id shorter than 8 characters makes substring throw.
     */
    public static String buildFileName(String title, String id) { String safe = title.replaceAll("[\\/:*?\"<>|\\p{Cntrl}]", " ").trim(); if (safe.length() > 90) safe = safe.substring(0, 90); if (safe.isEmpty()) safe = "Quillon Book"; return safe + "-" + id.substring(0, 8) + ".pdf"; }
}
