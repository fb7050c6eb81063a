/*
 * Background job that loads one book's details from the configured backend's catalog.php and hands
 * them to the UI. On success it stores the JSON and posts a DetailOpenTask. On any failure, such
 * as a non-https backend, a non-200 reply, unparsable JSON or a mismatched id, it posts a
 * MainActivityTask with kind and 0 instead. The connection is disconnected in finally on every
 * path.
 */
package app.ui;

import android.content.Context;

import com.cydenor.books.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class BookFetcher implements Runnable {
    public final MainActivity activity;
    public final long bookId;
    public final int kind;

    public BookFetcher(MainActivity mainActivity, long bookId, int kind) {
        this.activity = mainActivity;
        this.bookId = bookId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        long bookId = this.bookId;
        int kind = this.kind;
        HttpURLConnection httpURLConnection = null;
        try {
            String backend = mainActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("backend", "https://books.example/");
            // This repeats the slash normalization used when saving the backend, so a stored value
            // without the slash still forms base/catalog.php.
            String base = !backend.endsWith("/") ? backend.concat("/") : backend;
            URL url = new URL(base + "catalog.php?action=book&id=" + bookId);
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
                throw new IOException();
            }
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setConnectTimeout(6000);
            httpURLConnection.setReadTimeout(12000);
            int responseCode = httpURLConnection.getResponseCode();
            // A 404 means the book is gone: it is recorded through setBookHidden with null before
            // the request is failed.
            if (responseCode == 404) {
                mainActivity.store.setBookHidden(bookId, null);
                throw new IOException();
            }
            if (responseCode != 200) {
                throw new IOException();
            }
            // The body read is capped at 16777216 bytes, which is 16 MiB.
            JSONObject jsonObject = new JSONObject(AuthorSession.readLimited(httpURLConnection.getInputStream(), 16777216));
            // The reply must echo the requested id; a different id, or a missing one that reads as
            // 0, is rejected.
            if (jsonObject.optLong("id") != bookId) {
                throw new IOException();
            }
            mainActivity.store.setBookHidden(bookId, jsonObject);
            mainActivity.runOnUiThread(new DetailOpenTask(mainActivity, kind, jsonObject, bookId));
        } catch (Exception e) {
            mainActivity.runOnUiThread(new MainActivityTask(mainActivity, kind, 0));
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
