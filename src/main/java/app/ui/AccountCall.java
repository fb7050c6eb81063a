/*
 * Runs the account network calls and writes their JSON results back into AccountActivity. Each
 * instance is built with a mode. run sends the matching request through activity.apiClient, and
 * accept applies a response to the user, books, categories, otpToken and token state, then picks
 * the screen or message to show. The object built by run in mode 6 carries user, books and
 * categories, the keys that accept reads in mode 7. Callers pair a job mode with a callback mode,
 * as AccountActionTask does with 2 and 3, and with 8 and 9.
 */
package app.ui;

import android.content.Context;

import com.cydenor.books.AccountActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves as both job and callback, with mode choosing the branch. run handles 0, 2 and 6
 * and sends request_code otherwise; accept handles 1, 3, 4, 5, 7 and 9, with a default for the
 * rest.
 */
public final class AccountCall implements RequestJob, AccountCallback {
    /**
     * The same number means unrelated things in the two switches: for example, 2 sends logout in
     * run but falls to the default branch in accept.
     */
    public final int mode;
    public final AccountActivity activity;

    public AccountCall(AccountActivity parent, int requestMode) {
        mode = requestMode;
        activity = parent;
    }

    @Override
    public void accept(JSONObject response) throws JSONException {
        switch (mode) {
            case 1:
                // A missing emailReady reads as false, so the email warning shows whenever the
                // flag is absent and no user is returned.
                activity.ready = response.optBoolean("emailReady");
                activity.user = response.optJSONObject("user");
                // With no user, the stored token is dropped and the method stops before
                // refreshAccount.
                if (activity.user == null) {
                    activity.apiClient.clearToken();
                    if (!activity.ready)
                        activity.showError("Email service is not configured yet. App settings and free reading are still available.");
                    break;
                }
                activity.refreshAccount();
                break;
            case 3:
                // Modes 3 and 4 reset the same state and differ only in the message shown.
                activity.apiClient.clearToken();
                activity.user = null;
                activity.books = new JSONArray();
                activity.showAuthScreen("login");
                activity.showError("Signed out. Free reading is still available.");
                break;
            case 4:
                activity.apiClient.clearToken();
                activity.user = null;
                activity.books = new JSONArray();
                activity.showAuthScreen("login");
                activity.showError("Account and linked data deleted. Free reading is still available.");
                break;
            case 5:
                activity.refreshAccount();
                break;
            case 7:
                // optJSONObject gives null for a missing or non-object user, which sends the
                // screen back to login.
                activity.user = response.optJSONObject("user");
                if (activity.user == null) {
                    activity.apiClient.clearToken();
                    activity.showAuthScreen("login");
                    activity.showError("Please sign in to an active, verified account.");
                    break;
                }
                // getJSONArray throws JSONException when books is absent, so a response with a
                // user must carry it.
                activity.books = response.getJSONArray("books");
                // Falls back to the catalog's stored categories when the response has none, as
                // happens when the category fetch in mode 6 failed.
                activity.categories = response.optJSONArray("categories") == null
                        ? activity.catalog.getCategories()
                        : response.optJSONArray("categories");
                activity.showDashboard();
                break;
            case 9:
                // getString throws when challenge is absent, which leaves otpToken unchanged. A
                // missing message reads as an empty string.
                activity.otpToken = response.getString("challenge");
                activity.showError(response.optString("message"));
                break;
            default:
                // Mode 10, the callback after code verification, lands here: the used challenge is
                // cleared and the account reloaded.
                activity.otpToken = "";
                activity.refreshAccount();
                break;
        }
    }

    @Override
    public JSONObject run() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (mode) {
            case 0:
                return activity.apiClient.request("session", null);
            case 2:
                return activity.apiClient.request("logout", AccountActivity.buildJson());
            case 6:
                JSONObject response = activity.apiClient.request("session", null);
                // isNull is true both when user is absent and when it is JSON null, so a
                // signed-out session skips both extra fetches.
                if (!response.isNull("user")) {
                    // A missing books array throws here and fails the whole call, unlike the
                    // category fetch below.
                    response.put("books", activity.apiClient.request("mybooks", null)
                            .getJSONArray("books"));
                    // A failed category fetch is swallowed so the dashboard still loads.
                    // accept then uses the cached categories.
                    try {
                        String settingsBackend = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                                .getString("backend", "https://backend.example/");
                        // Ensures exactly one slash before the path: a setting such as ".../api"
                        // becomes ".../api/" before catalog.php is appended.
                        String backend = settingsBackend.endsWith("/")
                                ? settingsBackend : settingsBackend + "/";
                        JSONArray categories = new JSONArray(BookApi.fetchText(
                                backend + "catalog.php?action=categories"));
                        // Categories are saved to the catalog before being returned, so later
                        // responses without categories can fall back on them.
                        activity.catalog.saveCategories(categories);
                        response.put("categories", categories);
                    } catch (Exception ignored) {
                    }
                }
                return response;
            default:
                // Any mode other than 0, 2 and 6 sends request_code with the stored email and
                // purpose.
                Object[] fields = new Object[]{"email", activity.email,
                        "purpose", activity.otpPurpose};
                return activity.apiClient.request("request_code", AccountActivity.buildJson(fields));
        }
    }
}
