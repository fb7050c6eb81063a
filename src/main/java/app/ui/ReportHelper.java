/*
 * Helpers for content reporting and publisher blocks. showReportDialog builds the report form and
 * leaves submission to ReportSubmitListener, which posts work to the shared two-thread executor
 * defined here. sendReport performs the blocking POST of a report body. Backend URLs come from the
 * settings preference, gain a trailing slash, and are rejected unless they are HTTPS without user
 * info. Publisher blocking is a preference string set looked up by publisherKey.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportHelper {

    /**
     * Shared by report submissions; its two threads limit how many uploads run at once.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * An explicit publisher field wins. Otherwise one specific source value maps to its own key,
     * and every other source, including a missing one, maps to the other key.
     */
    public static String publisherKey(JSONObject book) {
        String explicit = book.optString("_cydenor_publisher");
        if (!explicit.isEmpty()) {
            return explicit;
        }
        return book.optString("_cydenor_source").equals("kitabosunnat")
                ? "source_kitabosunnat"
                : "source_besturdubooks";
    }

    /**
     * The default empty set means nothing is blocked until a key is added to the ids set.
     */
    public static boolean isPublisherBlocked(Context context, JSONObject book) {
        return context.getSharedPreferences("publisher_blocks", Context.MODE_PRIVATE)
                .getStringSet("ids", Collections.emptySet())
                .contains(publisherKey(book));
    }

    /**
     * Any failure, whether a malformed URL, a non-HTTPS or credential-bearing URL, or no app able
     * to open it, ends in the same toast.
     */
    public static void openPolicyPage(Activity activity, String fileName) {
        String base = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("backend", "https://library-backend.example/");
        if (!base.endsWith("/")) {
            base += '/';
        }
        try {
            URL url = new URL(base + fileName);
            if (!url.getProtocol().equals("https") || url.getUserInfo() != null) {
                throw new IOException();
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        } catch (Exception ignored) {
            Toast.makeText(activity, "Could not open the HTTPS policy page.", Toast.LENGTH_LONG).show();
        }
    }

    public static void showReportDialog(Activity activity, String kind, long bookId, String publisher, String content) {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 20 dp converted to pixels, for example 60 px at density 3.
        int p = (int) (20 * d);
        layout.setPadding(p, p, p, p);
        TextView help = new TextView(activity);
        help.setText("Send a private report to Shelf Reader. Reports are kept for moderation for up to 90 days. Do not include passwords or sensitive data.");
        layout.addView(help);

        Spinner reason = new Spinner(activity);
        String[] reasons = new String[]{
                "Unsafe / harmful content",
                "Hate / harassment",
                "Sexual / child safety",
                "Misleading / fabricated answer",
                "Copyright / permission issue",
                "Privacy concern",
                "Other"
        };
        reason.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, reasons));
        layout.addView(reason);

        final EditText details = new EditText(activity);
        details.setHint("Optional details (no passwords)");
        details.setMinLines(2);
        details.setMaxLines(5);
        details.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        layout.addView(details);

        // Created for every kind so that the submit listener always has a checkbox to read, but
        // shown only for ai reports and unchecked by default.
        final CheckBox includeContent = new CheckBox(activity);
        includeContent.setText("Include this selected AI answer for review");
        includeContent.setChecked(false);
        if (kind.equals("ai")) {
            layout.addView(includeContent);
        }

        TextView policy = new TextView(activity);
        policy.setText("Read privacy policy →");
        policy.setPadding(0, p / 2, 0, p / 2);
        policy.setOnClickListener(new ClickActionListener(activity, 3));
        layout.addView(policy);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(kind.equals("ai") ? "Report this AI answer" : "Report content / publisher")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send report", null)
                .create();
        // The positive listener is set only after show, because the button exists only then.
        // Replacing the button's click handler keeps the dialog open when tapped, so the listener
        // decides what happens next.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ReportSubmitListener(details, kind, includeContent, content, bookId, publisher, reason, dialog, activity));
    }

    /**
     * Blocking network call that must run off the main thread. Throws IOException for a non-HTTPS
     * backend, any non-2xx status, a body that is not JSON, or a response whose ok flag is not
     * true; otherwise returns the parsed response.
     */
    public static JSONObject sendReport(Context context, JSONObject body) throws IOException {
        String base = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("backend", "https://library-backend.example/");
        if (!base.endsWith("/")) {
            base += '/';
        }
        URL url = new URL(base + "policy-api.php?action=report");
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null) {
            throw new IOException("Reports require HTTPS.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx status fails the 2xx check below instead of sending
        // the report elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("X-Cydenor-Client", "android");
        connection.setRequestProperty("User-Agent", "ShelfReader-Android/1.6.3");
        // The bearer header is added only when a non-empty token is stored.
        String token = new AuthorSession(context).loadToken();
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setDoOutput(true);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the exact UTF-8 byte count up front instead of buffering
        // the body to learn its length.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream; it is read so the
            // server's error text can be shown. The response is capped at 64 KiB.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = AuthorSession.readLimited(input, 65_536);
            JSONObject response;
            try {
                response = new JSONObject(text);
            } catch (JSONException ignored) {
                throw new IOException("Upload the matching v1.6.0 Hostinger update to enable reporting.");
            }
            if (status < 200 || status >= 300 || !response.optBoolean("ok")) {
                // The server's error text is preferred; the generic retry message is used only
                // when the server gives none.
                throw new IOException(response.optString("error", "Report was not accepted. Please retry."));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
