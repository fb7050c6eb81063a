/*
 * Runs one MainActivity command chosen by mode: navigation, catalog paging, site pages, settings
 * dialogs, notification opt-in, opt-out and refresh, and a catalog sync. Mode 11 fetches the
 * changed catalog entries and the category list over the network, then hands a mode-15 instance to
 * the UI thread. That instance falls to the default branch and redraws the explore screen only if
 * it is still showing. Settings come from the "settings" preferences, push state from the "push"
 * preferences.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.EditText;

import com.cydenor.books.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainAction implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public MainAction(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void run() {
        switch(mode) {
            case 0: activity.navigateTo("home"); break;
            case 1: MainActivity.refreshHomeKeepScroll(activity); break;
            case 2: activity.navigateTo("explore"); break;
            // The page number is raised before loadCatalog(true) runs, so the load uses the next
            // page.
            case 3: activity.page++; activity.loadCatalog(true); break;
            case 4: ReportHelper.openPolicyPage(activity, "privacy.php"); break;
            case 5: ReportHelper.openPolicyPage(activity, "terms.php"); break;
            case 6: ReportHelper.openPolicyPage(activity, "delete-account.php"); break;
            case 7: ReportHelper.openPolicyPage(activity, "contact.php"); break;
            // Only the positive button acts; it is handled by DialogClickListener in mode 0.
            case 8: new AlertDialog.Builder(activity).setTitle("Unblock all publishers?").setNegativeButton("Keep", null).setPositiveButton("Unblock", new DialogClickListener(activity, 0)).show(); break;
            case 9: {
                EditText field = new EditText(activity);
                // The stored backend is shown for editing, or the default URL when none is saved.
                field.setText(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("backend", "https://books-backend.example/"));
                // 0x11 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_URI, giving a URL keyboard.
                field.setInputType(0x11);
                new AlertDialog.Builder(activity).setTitle("HTTPS books backend").setView(field).setNegativeButton("Cancel", null).setPositiveButton("Save", new InputDialogListener(activity, field, 0)).show();
                break;
            }
            case 10: {
                // On Android 13 and later the runtime permission is requested first (0 means
                // granted); request code 71 tags the result, and opt-in waits for a later tap.
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0)
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 71);
                else {
                    String message;
                    if (!PushSubscriptions.areNotificationsAllowed(activity)) message = "Allow notifications in Android app settings first.";
                    else { PushSubscriptions.optIn(activity); message = "Connecting Android notifications…"; }
                    activity.showToast(message);
                }
                break;
            }
            case 11: {
                BookDatabase bookDb = activity.store;
                // Serialises this sync with any other code that locks BookApi.class, so two runs
                // cannot interleave cursor updates.
                synchronized (BookApi.class) {
                    SharedPreferences preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String backend = preferences.getString("backend", "https://books-backend.example/");
                    String base = backend.endsWith("/") ? backend : backend + "/";
                    long start = 0L;
                    // The cursor and marker keys are hashed per backend, so each backend keeps its
                    // own sync position.
                    String cursorKey = "catalog_cursor_" + BookDatabase.hashId(0L, base);
                    long saved = preferences.getLong(cursorKey, 0L);
                    String metadataKey = "publisher_metadata_v160_" + BookDatabase.hashId(0L, base);
                    // without the marker the cursor is reset and the changes are read from the start
                    if (!preferences.getBoolean(metadataKey, false))
                        preferences.edit().putBoolean(metadataKey, true).putLong(cursorKey, 0L).apply();
                    else start = saved;
                    long cursor = start;
                    // at most ten pages of catalog changes per run
                    for (int guard = 0; guard < 10; guard++)
                        try {
                            // Example: cursor 0 requests after=0; a reply with cursor 120 and
                            // hasMore true saves 120 and next requests after=120.
                            JSONObject response = new JSONObject(BookApi.fetchText(base + "catalog.php?action=changes&after=" + cursor));
                            JSONArray changes = response.getJSONArray("changes");
                            for (int i = 0; i < changes.length(); i++) {
                                JSONObject change = changes.getJSONObject(i);
                                bookDb.setBookHidden(change.getLong("id"), change.optJSONObject("book"));
                            }
                            long next = response.getLong("cursor");
                            // A cursor that moves backwards ends the sync without being saved.
                            if (next < cursor) break;
                            // Saving after each page means an interrupted run resumes from the
                            // last completed page.
                            preferences.edit().putLong(cursorKey, next).apply();
                            cursor = next;
                            if (!response.optBoolean("hasMore")) break;
                        } catch (Exception ignored) {
                            break;
                        }
                }
                BookDatabase categoryDatabase = activity.store;
                String categoryBackend = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("backend", "https://books-backend.example/");
                if (!categoryBackend.endsWith("/")) categoryBackend += "/";
                // Categories are refreshed even when the change sync failed; on error the stored
                // categories are left as they were.
                try { categoryDatabase.replaceCategories(new JSONArray(BookApi.fetchText(categoryBackend + "catalog.php?action=categories"))); } catch (Exception ignored2) {}
                // Mode 15 has no case of its own, so it runs the default redraw on the UI thread.
                activity.runOnUiThread(new MainAction(activity, 15));
                break;
            }
            case 12: {
                String message;
                if (activity.getApplicationContext().getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("opted", false)) {
                    // Refreshing is attempted only after opt-in; otherwise the user is only told
                    // to enable notifications.
                    PushSubscriptions.syncIfDue(activity, true);
                    message = "Refreshing notification connection…";
                } else message = "Enable book notifications first.";
                activity.showToast(message);
                break;
            }
            case 13: PushSubscriptions.optOut(activity); activity.showToast("Book notifications stopped locally."); break;
            case 14: activity.navigateTo("home"); break;
            // The redraw is skipped if the activity was destroyed or has left the explore screen
            // while the sync ran.
            default: if (!activity.isDestroyed() && activity.screen.equals("explore")) activity.renderScreen(); break;
        }
    }
}
