/*
 * Drives AccountActivity end to end against a local backend server under Robolectric: opening from
 * the main screen's bottom bar, registration with an emailed code, sign-in, password reset, the
 * author dashboard's counts, the book submission form, sign-out, account deletion and the return
 * to app settings. Helpers open and settle the activity, read the visible texts as one
 * newline-joined string, click by text and fill inputs by key, while tests seed the server's
 * account, submission and event stores directly. A fresh server is started before and stopped
 * after every test.
 */
package com.cydenor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;
import host.Host;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The password is 15 characters, inside the 12–128 range the sign-in form states.
     */
    static final String EMAIL = "amina@example.com", PASSWORD = "correct horse 1";
    BackendServer server;

    @Before public void start() throws Exception {
        // Host.startBackend supplies the server whose log, accounts and events the tests read and
        // seed.
        server = Host.startBackend();
    }

    @After public void stop() {
        server.stop();
    }

    AccountActivity open() {
        // setup runs the activity through create, start and resume before settling.
        return settle(Robolectric.buildActivity(AccountActivity.class).setup().get());
    }

    /** Waits for the account requests in flight, then for the screen. */
    static AccountActivity settle(AccountActivity activity) {
        // Idles the main looper in 50 ms steps while a request is in flight, giving up after 20
        // seconds so a stuck request cannot hang the test; Host.settle then lets the screen finish
        // drawing.
        for (long end = System.currentTimeMillis() + 20000; activity.busy && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Host.settle(activity);
        return activity;
    }

    static String screen(AccountActivity activity) {
        // Texts are joined with newlines, which is why assertions match adjacent lines with \n.
        return String.join("\n", Host.texts(activity.getWindow().getDecorView()));
    }

    static void click(AccountActivity activity, String text) {
        Host.find(activity.getWindow().getDecorView(), text).performClick();
        // Settling after every click lets the request it starts finish before the next assertion.
        settle(activity);
    }

    static void type(AccountActivity activity, String key, String text) {
        // Only sets the text; nothing is sent until a later click.
        activity.inputs.get(key).setText(text);
    }

    /** The six-digit code the stand-in last "mailed" to the address for the purpose. */
    String code(String purpose) {
        String prefix = "code for " + EMAIL + " (" + purpose + "): ", code = null;
        // The log is read under its own lock, as server threads may append to it; the last
        // matching line wins, so after a resend the newest code is returned, and null if none was
        // sent.
        synchronized (server.log) {
            for (String line : server.log) if (line.startsWith(prefix)) code = line.substring(prefix.length());
        }
        return code;
    }

    void addAccount() throws Exception {
        // Puts a verified account straight into the server's store, skipping registration.
        server.accounts.byEmail.put(EMAIL, new JSONObject().put("id", 7).put("name", "Amina").put("email", EMAIL)
                .put("password", PASSWORD).put("verified", true));
    }

    AccountActivity signIn() throws Exception {
        addAccount();
        AccountActivity activity = open();
        type(activity, "email", EMAIL);
        type(activity, "password", PASSWORD);
        click(activity, "Sign in");
        return activity;
    }

    /** Taps "Account" in the main screen's bottom bar; the intent it starts. */
    static Intent accountFromBottomBar(MainActivity main) {
        Host.settle(main);
        ArrayList<View> found = new ArrayList<>();
        // The bottom-bar item is found by its content description, not its text, and the first
        // match is tapped.
        main.getWindow().getDecorView().findViewsWithText(found, "Account", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // The started intent is returned rather than followed, so callers build the next activity
        // from it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test public void bottomBarAccountOpensSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = accountFromBottomBar(main);
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        AccountActivity activity = settle(Robolectric.buildActivity(AccountActivity.class, intent).setup().get());
        String text = screen(activity);
        // Opening the screen asks the server for the current session before showing sign-in.
        assertTrue(server.log.contains("GET /account-api.php?action=session"));
        assertTrue(text.contains("Welcome back\n"));
        assertTrue(text.contains("[Email address]") && text.contains("[Password (12–128 characters)]"));
    }

    @Test public void registerVerifiesByCodeAndOpensDashboard() {
        AccountActivity activity = open();
        click(activity, "Create author account");
        type(activity, "email", EMAIL);
        type(activity, "password", "short");
        click(activity, "Create account & send OTP");
        // Each press fails at the first unmet check, in order: password length, then terms, then
        // name.
        assertTrue(screen(activity).contains("Use a password of at least 12 characters."));
        type(activity, "password", PASSWORD);
        click(activity, "Create account & send OTP");
        assertTrue(screen(activity).contains("Read and accept Terms and Privacy policy first."));
        activity.registerTermsBox.setChecked(true);
        click(activity, "Create account & send OTP");
        assertTrue(screen(activity).contains("Enter your name."));
        type(activity, "name", "Amina");
        click(activity, "Create account & send OTP");
        assertTrue(screen(activity).contains("Check your email\n" + EMAIL));
        // Whichever of 000000 or 000001 differs from the code sent is typed, so this attempt is
        // sure to be wrong.
        type(activity, "code", code("verify").equals("000000") ? "000001" : "000000");
        click(activity, "Verify code");
        assertTrue(screen(activity).contains("Wrong or expired code."));
        type(activity, "code", code("verify"));
        click(activity, "Verify code");
        // The right code verifies the account and opens the dashboard showing the verified state.
        assertTrue(screen(activity).contains("Hello, Amina\n" + EMAIL + " · Email verified"));
    }

    @Test public void signInChecksAddressAndPassword() throws Exception {
        addAccount();
        AccountActivity activity = open();
        type(activity, "email", "amina.example.com");
        type(activity, "password", PASSWORD);
        click(activity, "Sign in");
        // An address without @ is refused with a format message.
        assertTrue(screen(activity).contains("Enter a valid email address."));
        type(activity, "email", EMAIL);
        type(activity, "password", "wrong password!");
        click(activity, "Sign in");
        assertTrue(screen(activity).contains("Wrong email or password."));
        type(activity, "password", PASSWORD);
        click(activity, "Sign in");
        assertTrue(screen(activity).contains("Hello, Amina"));
        // The encrypted token opens the next visit on the dashboard.
        assertTrue(screen(open()).contains("Hello, Amina"));
    }

    @Test public void forgotPasswordSetsANewOneByCode() throws Exception {
        addAccount();
        AccountActivity activity = open();
        click(activity, "Forgot password");
        type(activity, "email", EMAIL);
        click(activity, "Send reset code");
        click(activity, "Resend code (60-second gap)");
        assertTrue(screen(activity).contains("A six-digit code was sent to " + EMAIL + "."));
        // The new code only matches the challenge the resend stored.
        type(activity, "code", code("reset"));
        type(activity, "password", "short");
        // A short new password is refused even with a valid code.
        click(activity, "Verify code");
        assertTrue(screen(activity).contains("New password must be at least 12 characters."));
        type(activity, "password", "a brand new secret");
        click(activity, "Verify code");
        assertTrue(screen(activity).contains("Hello, Amina"));
        // Signing out and back in with the new password shows it was stored on the server.
        click(activity, "Sign out");
        type(activity, "email", EMAIL);
        type(activity, "password", "a brand new secret");
        click(activity, "Sign in");
        assertTrue(screen(activity).contains("Hello, Amina"));
    }

    @Test public void dashboardCountsEventsPerBook() throws Exception {
        // Two submissions owned by the signed-in address: 5001 published and approved, 5002
        // unpublished and pending.
        for (long id : new long[] {5001, 5002}) server.accounts.submissions.add(new JSONObject().put("id", id).put("owner", EMAIL)
                .put("slug", "b" + id).put("revision", 1).put("status", id == 5001 ? "published" : "unpublished")
                .put("review_state", id == 5001 ? "approved" : "pending").put("review_note", "")
                .put("data", new JSONObject().put("title_en", "Book " + id)));
        // Five events: 5001 gets two views, one start and one completion, 5002 one view, giving
        // totals of 3 views, 1 start and 1 completion.
        for (String event : new String[] {"5001 view", "5001 view", "5001 download_start", "5001 download_complete", "5002 view"})
            server.events.add(new JSONObject().put("id", Long.parseLong(event.split(" ")[0])).put("kind", event.split(" ")[1]));
        AccountActivity activity = signIn();
        String text = screen(activity);
        assertTrue(text.contains("3 views  ·  1 download starts\n1 client-reported completions"));
        assertTrue(text.contains("Book 5001\nPublic: published · Review: approved\n2 views · 1 starts · 1 reported completions"));
        assertTrue(text.contains("Book 5002\nPublic: unpublished · Review: pending\n1 views · 0 starts · 0 reported completions"));
        // A book record with no stats object yet counts nothing.
        activity.books.put(new JSONObject().put("id", 5003).put("status", "unpublished").put("review_state", "pending")
                .put("data", new JSONObject().put("title_en", "Book 5003")));
        activity.showDashboard();
        text = screen(activity);
        assertTrue(text.contains("3 views  ·  1 download starts\n1 client-reported completions"));
        assertTrue(text.contains("Book 5003\nPublic: unpublished · Review: pending\n0 views · 0 starts · 0 reported completions"));
    }

    @Test public void submitBookFormSavesAndReopens() throws Exception {
        AccountActivity activity = signIn();
        click(activity, "＋ Submit a book");
        click(activity, "Save draft");
        // Form checks run in order: terms first, then a title, then, on submit but not on draft
        // save, permission, category and PDF URL.
        assertTrue(screen(activity).contains("Read and accept the publishing Terms before saving content."));
        activity.acceptTermsBox.setChecked(true);
        click(activity, "Save draft");
        assertTrue(screen(activity).contains("Add at least one book title."));
        type(activity, "title_en", "Seerat Notes");
        type(activity, "author_en", "Amina");
        click(activity, "Submit for admin review");
        assertTrue(screen(activity).contains("Confirm publishing permission, select a category and add a direct PDF URL."));
        click(activity, "＋ Add another volume");
        // The added volume's field is keyed vol_url_1, after the first volume's vol_url_0.
        type(activity, "vol_url_1", "https://files.example/part-2.pdf");
        // Blank lines in the preview text are dropped, leaving two URLs.
        type(activity, "previews", "https://files.example/p1.png\n\nhttps://files.example/p2.png\n");
        activity.categoryBoxes.get(1).setChecked(true);
        click(activity, "Save draft");
        assertTrue(screen(activity).contains("My books\nSeerat Notes\nPublic: unpublished · Review: draft"));
        JSONObject data = server.accounts.submissions.get(0).getJSONObject("data");
        // Only the filled volume is saved, named for its position as Volume 2.
        assertEquals("Volume 2", data.getJSONArray("volumes").getJSONObject(0).getString("name"));
        assertEquals(2, data.getJSONArray("previews").length());
        // The second category box stands for category id 12.
        assertEquals(12, data.getJSONArray("categories").getLong(0));
        click(activity, "Edit submission #" + server.accounts.submissions.get(0).getLong("id"));
        assertEquals("Seerat Notes", activity.getFieldText("title_en"));
        // On reopening, the one saved volume fills the first slot, vol_url_0.
        assertEquals("https://files.example/part-2.pdf", activity.getFieldText("vol_url_0"));
        assertTrue(activity.categoryBoxes.get(1).isChecked());
    }

    @Test public void signOutForgetsTheToken() throws Exception {
        AccountActivity activity = signIn();
        click(activity, "Sign out");
        assertTrue(screen(activity).contains("Welcome back"));
        assertTrue(screen(activity).contains("Signed out. Free reading is still available."));
        // Sign-out empties the author_session preferences, so a fresh open shows sign-in again.
        assertTrue(activity.getSharedPreferences("author_session", 0).getAll().isEmpty());
        assertTrue(screen(open()).contains("Welcome back"));
    }

    @Test public void deleteAccountAsksForThePassword() throws Exception {
        AccountActivity activity = signIn();
        click(activity, "Delete account");
        // The latest dialog shown is the delete confirmation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = editor(dialog.getWindow().getDecorView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty password keeps the dialog open with an error on the field.
        assertEquals("Password required", String.valueOf(input.getError()));
        assertTrue(dialog.isShowing());
        input.setText(PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the deletion request finish before the dialog and screen are checked.
        settle(activity);
        assertFalse(dialog.isShowing());
        assertTrue(screen(activity).contains("Welcome back"));
        assertTrue(screen(activity).contains("Account and linked data deleted."));
        // Deletion removes the account from the server's store and returns to the sign-in screen.
        assertTrue(server.accounts.byEmail.isEmpty());
    }

    static EditText editor(View view) {
        // Depth-first search returning the first EditText, or null if the tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editor(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test public void appSettingsReturnsToMainSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = accountFromBottomBar(main);
        AccountActivity activity = settle(Robolectric.buildActivity(AccountActivity.class, intent).setup().get());
        click(activity, "App settings");
        // App settings finishes the account screen; its result is then delivered to the main
        // activity by hand, which switches to its settings screen.
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Host.settle(main);
        assertEquals("settings", main.screen);
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Settings"));
    }
}
