/*
 * Sends one POST with {"id","kind"} JSON to catalog.php?action=event on the configured backend,
 * normalising the stored backend URL to end in a slash just as AuthorSession does. No credentials
 * are sent, and both the response and any exception are discarded.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Best-effort event ping; failures are ignored. */
public final class EventPingTask implements Runnable {
    public final Context context;
    public final long id;
    public final String kind;

    public EventPingTask(Context context, long id, String kind) {
        this.context = context;
        this.id = id;
        this.kind = kind;
    }

    @Override public final void run() {
        HttpURLConnection connection = null;
        try {
            final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String stored = settings.getString("backend", "https://library.example/");
            String backend = stored.endsWith("/") ? stored : stored + "/";
            final URL url = new URL(backend + "catalog.php?action=event");
            // Non-HTTPS URLs and URLs with user info are skipped silently, with no request made.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) return;
            final byte[] body = new JSONObject().put("id", id).put("kind", kind).toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            // The short 4-second timeouts limit how long one ping can occupy the single executor
            // thread it is queued on.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "CydenorBooks-Android/1.6.3");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Reading the status code makes the request actually complete; the response body is
            // never read.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Best effort only; failures are ignored.
        } finally {
            // The connection is null if the failure happened before it was opened.
            if (connection != null) connection.disconnect();
        }
    }
}
