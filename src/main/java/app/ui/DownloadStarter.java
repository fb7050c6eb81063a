/*
 * Starts or resumes a book download. It requests notification permission on API 33 and above and
 * storage permission on API 28 and below, then logs a download_start event. If no task exists it
 * creates a queued task row keyed by a hash of book id and URL. It then queues a cover import and
 * sends "start" to DownloadService. Because the key depends only on book and URL, a second run
 * reuses the existing row, which is how Resume works.
 */
package app.ui;

import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;

import app.net.FileImportTask;

import com.cydenor.books.DownloadService;
import com.cydenor.books.MainActivity;

import java.io.File;

import org.json.JSONObject;

public final class DownloadStarter implements Runnable {
    public final MainActivity activity;
    public final long bookId;
    public final String title;
    public final String url;

    public DownloadStarter(MainActivity activity, long bookId, String title, String url) {
        this.activity = activity;
        this.bookId = bookId;
        this.title = title;
        this.url = url;
    }

    @Override
    public final void run() {
        int sdkInt = Build.VERSION.SDK_INT;
        MainActivity mainActivity = this.activity;
        // requestPermissions is asynchronous, so the download proceeds without waiting for the
        // user's answer.
        if (sdkInt >= 33 && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 11);
        }
        if (sdkInt <= 28 && mainActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            mainActivity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
        }
        long bookId = this.bookId;
        AuthorSession.sendEvent(mainActivity, bookId, "download_start");
        BookDatabase bookDatabase = mainActivity.store;
        bookDatabase.getClass();
        String url = this.url;
        String hashId = BookDatabase.hashId(bookId, url);
        if (bookDatabase.getTask(hashId) == null) {
            // getExternalFilesDir can return null when shared storage is unavailable; an
            // app-internal downloads folder is then used.
            File externalFilesDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir == null) {
                externalFilesDir = new File(mainActivity.getFilesDir(), "downloads");
            }
            File file = new File(externalFilesDir, "Example Reader");
            if (!file.exists()) {
                file.mkdirs();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", hashId);
            contentValues.put("book", Long.valueOf(bookId));
            contentValues.put("title", this.title);
            contentValues.put("url", url);
            contentValues.put("status", "queued");
            StringBuilder sb = new StringBuilder();
            sb.append(hashId);
            sb.append(".pdf");
            // The file name is the task id plus .pdf, inside the Example Reader folder.
            contentValues.put("path", new File(file, sb.toString()).getAbsolutePath());
            contentValues.put("created", Long.valueOf(System.currentTimeMillis()));
            // Conflict mode 4 is CONFLICT_IGNORE, so a conflicting existing row is kept rather
            // than replaced.
            bookDatabase.getWritableDatabase().insertWithOnConflict("tasks", null, contentValues, 4);
        }
        CoverLoader coverLoader = CoverLoader.getInstance(mainActivity);
        JSONObject book = mainActivity.store.getBook(bookId);
        coverLoader.getClass();
        // Only a stored book with a positive id gets a cover import.
        if (book != null && book.optLong("id") > 0) {
            coverLoader.executor.execute(new FileImportTask(coverLoader, book, 3));
        }
        try {
            DownloadService.sendCommand(mainActivity, "start", hashId);
        } catch (Exception e) {
            // When the service cannot be started, the task is marked error, so its row shows this
            // message and offers Resume.
            mainActivity.store.updateTaskStatus(hashId, "error", "Android did not allow the download service. Keep the app open and retry.");
            mainActivity.showToast("Could not start download.");
        }
    }
}
