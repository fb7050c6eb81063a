/*
 * Runs the download queue of a DownloadService, with a second mode that shuts the service down
 * once the queue is idle. Mode 0 takes queued tasks from the service database one at a time. It
 * resumes each task into a ".part" file from that file's length, checks the server's range and
 * size headers, streams the body to disk and records progress. The paused and cancelled flags are
 * rechecked between reads, and failures become "paused", "cancelled" or "error" rows. The worker
 * shares paused, cancelledIds, activeId, connection and byteCount with the service. When it ends
 * unpaused, it posts mode 1 to the main looper so the stop decision runs there.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.cydenor.books.DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadWorker implements Runnable {
    /**
     * 0 runs the queue loop; any other value runs only the idle-stop check.
     */
    public final int mode;
    public final DownloadService service;
    public DownloadWorker(DownloadService s, int mode) { this.mode = mode; service = s; }
    @Override public final void run() {
        switch(mode) {
            case 0: {
                DownloadService s = service;
                // The paused flag is read once per task here and again between reads, so a pause
                // stops the loop after the current task.
                while (!s.paused) {
                    DownloadRecord task = s.database.nextQueuedTask();
                    if (task == null) break;
                    if (s.cancelledIds.contains(task.id)) continue;
                    // activeId stays set while a task runs and is cleared to "" afterwards; the
                    // stop check in mode 1 needs it empty before stopping the service.
                    s.activeId = task.id;
                    File target = new File(task.path + ".part");
                    try {
                        s.database.updateTaskStatus(task.id, "running", "");
                        // The part file's current length is the expected resume offset, e.g. 1000
                        // bytes already saved means the response must start at byte 1000.
                        long existing = target.exists() ? target.length() : 0L;
                        HttpURLConnection c = BookApi.openConnection(task.url, existing, task.etag, task.modified);
                        // Kept on the service so the catch block can disconnect whichever
                        // connection is open when a failure happens.
                        s.connection = c;
                        int code = c.getResponseCode();
                        // 416 with "bytes */<size>" means the part file already holds the whole file
                        if (code == 416) {
                            String range = c.getHeaderField("Content-Range");
                            if (range != null && range.equals("bytes */" + existing) && existing > 0L) {
                                c.disconnect();
                                s.finishDownload(task, target, existing);
                                s.activeId = "";
                                continue;
                            }
                            c.disconnect();
                            // Any other 416 discards the part file and retries from byte 0 with
                            // empty validators; a file that cannot be removed fails the task.
                            if (!target.delete() && target.exists()) throw new IOException("Could not restart partial file.");
                            existing = 0L;
                            c = BookApi.openConnection(task.url, 0L, "", "");
                            s.connection = c;
                            code = c.getResponseCode();
                        }
                        // Only a full (200) or partial (206) response continues; anything else,
                        // including a second 416, becomes an error.
                        if (code != 200 && code != 206) throw new IOException("Source returned HTTP " + code + ". Try another source link.");
                        long total = -1L;
                        if (code == 206) {
                            Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)")
                                    .matcher(String.valueOf(c.getHeaderField("Content-Range")));
                            // Example: "bytes 1000-4999/5000" passes only if 1000 bytes are
                            // already saved, and sets total to 5000; a "*" size leaves total at
                            // -1.
                            if (!m.matches() || Long.parseLong(m.group(1)) != existing)
                                throw new IOException("Source sent an invalid resume range. Cancel and retry.");
                            if (!m.group(3).equals("*")) total = Long.parseLong(m.group(3));
                        }
                        else if (existing > 0L) {
                            s.database.updateProgress(task.id, 0L, -1L);
                            existing = 0L;
                        }
                        String length = c.getHeaderField("Content-Length");
                        // For a 200 response Content-Length is the full size; an unparsable value
                        // leaves total at -1.
                        if (code != 206 && length != null) try { total = Long.parseLong(length); } catch (Exception ignored) {}
                        // for a resumed response without a full size, Content-Length counts only the remaining bytes
                        if (total < 0L && code == 206 && length != null) try { total = existing + Long.parseLong(length); } catch (Exception ignored) {}
                        // 0x100000000 is 4 GiB; an unknown total (-1) passes here and is caught by
                        // the running check inside the read loop.
                        if (total > 0x100000000L) throw new IOException("File is over the 4 GB app safety limit.");
                        String type = String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT);
                        // A null content type becomes the string "null", so a missing header does
                        // not trigger this rejection.
                        if (type.contains("text/html")) throw new IOException("This source is a web page, login or CAPTCHA—not a direct PDF. Choose an Archive.org PDF link. No browser was opened.");
                        ContentValues info = new ContentValues();
                        // Absent validators are stored as empty strings so the task row always
                        // holds a value for the next resume.
                        info.put("etag", c.getHeaderField("ETag") == null ? "" : c.getHeaderField("ETag"));
                        info.put("modified", c.getHeaderField("Last-Modified") == null ? "" : c.getHeaderField("Last-Modified"));
                        s.database.updateTask(task.id, info);
                        try (InputStream in = new BufferedInputStream(c.getInputStream()); RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                            // A fresh start truncates stale bytes; otherwise writing continues at
                            // the resume offset.
                            if (existing == 0L) out.setLength(0L);
                            out.seek(existing);
                            byte[] buf = new byte[65536];
                            long lastSave = 0, chunk; int n;
                            while ((n = in.read(buf)) != -1) {
                                // Pause and cancel are checked after each read of up to 64 KiB,
                                // and the InterruptedIOException routes to the paused/cancelled
                                // branch of the catch.
                                if (s.cancelledIds.contains(task.id) || s.paused) throw new InterruptedIOException("Paused");
                                out.write(buf, 0, n); existing += n;
                                if (existing > 0x100000000L) throw new IOException("File exceeded the safety limit.");
                                // progress is saved at most every 350 ms, the notification at most once a second
                                if ((chunk = System.currentTimeMillis()) - lastSave > 350) {
                                    s.database.updateProgress(task.id, existing, total); lastSave = chunk;
                                    // byteCount on the service holds the time of the last
                                    // notification, not a byte count, so the one-second limit
                                    // spans tasks.
                                    if ((chunk = System.currentTimeMillis()) - s.byteCount > 1000) {
                                        s.byteCount = chunk;
                                        ((NotificationManager)s.getSystemService("notification")).notify(41, s.notification(task.title, existing, total, task.id));
                                    }
                                }
                            }
                            // The data is flushed to storage before the file is finished or the
                            // stream is closed.
                            out.getFD().sync();
                        }
                        c.disconnect(); s.connection = null;
                        if (s.cancelledIds.contains(task.id) || s.paused) throw new InterruptedIOException("Paused");
                        // Only a known total is enforced; with total -1 any amount received is
                        // accepted as complete.
                        if (total > 0 && existing != total) throw new IOException("Connection ended before the PDF was complete. Tap Resume to continue.");
                        s.finishDownload(task, target, existing);
                    } catch (Exception exception) {
                        if (s.connection != null) { s.connection.disconnect(); s.connection = null; }
                        // The row is read again because its status may have changed while the
                        // download ran.
                        DownloadRecord current = s.database.getTask(task.id);
                        if (current != null) {
                            if (s.cancelledIds.contains(task.id) || s.paused) {
                                // A "cancelled" row loses its part file and its row; any other
                                // paused or cancelled state keeps the file and records its length
                                // as progress.
                                if ("cancelled".equals(current.status)) { target.delete(); s.database.getWritableDatabase().delete("tasks", "id=?", new String[]{task.id}); }
                                else { s.database.updateProgress(task.id, target.exists() ? target.length() : 0L, current.total); s.database.updateTaskStatus(task.id, "paused", ""); }
                            }
                            else {
                                // On a real error the part file is kept, so a later resume
                                // continues from its length.
                                s.database.updateProgress(task.id, target.exists() ? target.length() : 0L, current.total);
                                s.database.updateTaskStatus(task.id, "error", exception.getMessage() == null ? "Download interrupted. Resume to retry." : exception.getMessage());
                            }
                        }
                    }
                    s.activeId = "";
                }
                // A paused run posts nothing, so the service keeps running while paused.
                if (!s.paused) new Handler(Looper.getMainLooper()).post(new DownloadWorker(service, 1));
                break;
            }
            default: {
                DownloadService s = service;
                // Checked again on the main looper so that a task queued after the loop ended
                // keeps the service alive.
                if (!s.paused && s.database.nextQueuedTask() == null && s.activeId.isEmpty()) { s.stopForeground(true); s.stopSelf(); }
                break;
            }
        }
    }
}
