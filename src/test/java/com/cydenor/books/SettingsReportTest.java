/*
 * Drives MainActivity under Robolectric against a local backend to check the settings screen, its
 * policy links and backend URL dialog, and the report and block-publisher flows opened from a
 * book's details. Each test gets a new server in start(), and stop() shuts it down. Clicks go
 * through click() or press(), which run the main looper so dialogs and screen changes are in place
 * before the next check. Results that arrive after a request use waitFor() instead. Sent reports
 * are read back from the server's reports list, and failures are forced through its failing set.
 */
package com.cydenor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import backend.BackendServer;
import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsReportTest {
    BackendServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The backend is started before the activity is built, so it is already listening when setup()
     * creates, starts and resumes MainActivity; Host.settle runs before each test body.
     */
    @Before public void start() throws Exception {
        server = Host.startBackend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.settle(activity);
    }

    @After public void stop() { server.stop(); }

    List<String> texts() { return Host.texts(activity.getWindow().getDecorView()); }

    /**
     * Idling after the click runs whatever the click posted to the main looper, such as a
     * navigation or a new dialog, so the caller can assert at once.
     */
    void click(String text) { Host.find(activity.getWindow().getDecorView(), text).performClick(); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 15 seconds: each round runs the main looper so posted results get
        // delivered, then sleeps 50 ms, about 300 rounds in all. The final assertTrue checks once
        // more, so a timeout fails the test instead of letting it carry on.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) idle();
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static void press(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); idle(); }

    /**
     * Pops the next intent the application started, or null when none is left; each call consumes
     * what it returns, so each loop pass sees only the intent from its own click.
     */
    Intent nextBrowserIntent() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /** Opens the details of the book whose home card shows this title, then its report / block choices. */
    AlertDialog reportChoices(String title) {
        ((View) Host.find(activity.getWindow().getDecorView(), title).getParent()).performClick();
        click("Report book / publisher \u00b7 Block publisher");
        return dialog();
    }

    /**
     * Account is the fourth navigation item and is started for a result. Robolectric does not run
     * that activity by itself, so the test builds it from the captured intent, clicks App
     * settings, and returns its result with receiveResult, which must bring MainActivity to
     * Settings.
     */
    @Test public void settingsFromAccountOpenPolicyPagesInBrowser() {
        activity.navBar.getChildAt(3).performClick();
        ShadowActivity.IntentForResult forAccount = shadowOf(activity).getNextStartedActivityForResult();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, forAccount.intent).setup().get();
        Host.find(account.getWindow().getDecorView(), "App settings").performClick();
        shadowOf(activity).receiveResult(forAccount.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        assertTrue(texts().contains("Settings"));
        String[][] pages = {{"Privacy policy", "privacy.php"}, {"Terms & publishing rules", "terms.php"},
                {"Delete account / web request", "delete-account.php"}, {"Privacy / support contact", "contact.php"}};
        for (String[] page : pages) {
            click(page[0]);
            Intent browser = nextBrowserIntent();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(server.url() + page[1], browser.getDataString());
        }
    }

    /**
     * The http address is written straight into the preferences, going round the dialog that
     * refuses it; commit() writes synchronously, so the click already sees it and must start
     * nothing but a toast.
     */
    @Test public void httpBackendRefusesPolicyPage() {
        activity.navigateTo("settings");
        activity.getSharedPreferences("settings", 0).edit().putString("backend", server.url().replace("https:", "http:")).commit();
        click("Privacy policy");
        assertNull(nextBrowserIntent());
        assertEquals("Could not open the HTTPS policy page.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The field starts with the stored backend; entering server.url() + "v2" must be saved as
     * server.url() + "v2/", with the trailing slash added by the app.
     */
    @Test public void configureBackendStoresHttpsFolder() {
        activity.navigateTo("settings");
        click("Configure backend URL");
        EditText field = (EditText) shadowOf(dialog()).getView();
        assertEquals(server.url(), field.getText().toString());
        field.setText(server.url() + "v2");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(server.url() + "v2/", activity.getSharedPreferences("settings", 0).getString("backend", ""));
        assertEquals("Backend updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void configureBackendRefusesHttpQueryAndUserInfo() {
        activity.navigateTo("settings");
        for (String bad : new String[]{server.url().replace("https:", "http:"), server.url() + "?page=1", "https://user:pw@localhost/"}) {
            click("Configure backend URL");
            ((EditText) shadowOf(dialog()).getView()).setText(bad);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(bad, "Enter a valid HTTPS folder URL without query parameters.", ShadowToast.getTextOfLatestToast());
            // The stored value must still equal server.url() after each of the three refusals, so
            // a rejected entry writes nothing.
            assertEquals(server.url(), activity.getSharedPreferences("settings", 0).getString("backend", ""));
        }
    }

    /**
     * Checks the order of the four choices and that the Terms item opens terms.php. Picking that
     * item closes the list, so the list is opened again before the book report is filled in.
     */
    @Test public void reportBookShowsReference() throws Exception {
        AlertDialog choices = reportChoices("علم الصیغہ");
        assertEquals(Arrays.asList("Report book", "Report publisher", "Block publisher / source", "Terms & publishing rules"),
                Arrays.asList(shadowOf(choices).getItems()));
        shadowOf(choices).clickOnItem(3);
        assertEquals(server.url() + "terms.php", nextBrowserIntent().getDataString());
        click("Report book / publisher \u00b7 Block publisher");
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog report = dialog();
        LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(report).getView()).getChildAt(0);
        ((Spinner) form.getChildAt(1)).setSelection(4);
        ((EditText) form.getChildAt(2)).setText("No permission from the author.");
        press(report, DialogInterface.BUTTON_POSITIVE);
        // The answer arrives after press() returns, so the test waits until the latest dialog is
        // no longer the form. On the fresh server the receipt must carry R-00001.
        waitFor(() -> dialog() != report);
        assertEquals("Report received \u00b7 R-00001", shadowOf(dialog()).getTitle().toString());
        assertEquals("Thank you. The report is kept privately for moderation.", shadowOf(dialog()).getMessage().toString());
        assertFalse(report.isShowing());
        JSONObject sent = server.reports.get(0);
        assertEquals("book", sent.getString("kind"));
        assertEquals(101, sent.getLong("book_id"));
        assertEquals("source_besturdubooks", sent.getString("publisher"));
        assertEquals("Copyright / permission issue", sent.getString("reason"));
        assertEquals("No permission from the author.", sent.getString("body"));
    }

    /**
     * The report action is forced to fail and the publisher report (item 1) is sent as it opens.
     * After the error toast the form must stay open with both buttons enabled again, so the user
     * can retry or cancel.
     */
    @Test public void reportServerErrorKeepsDialogOpen() throws Exception {
        server.failing.add("report");
        shadowOf(reportChoices("ترجمہ قرآن مجید")).clickOnItem(1);
        AlertDialog report = dialog();
        press(report, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "The backend failed on purpose.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(report.isShowing());
        assertTrue(report.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(report.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
    }

    /**
     * Blocks one book's publisher (item 2, then confirm). The test checks that its book disappears
     * from home, from a category screen and from search while other books stay, and that opening
     * it by intent is refused. Unblock all in Settings brings it back.
     */
    @Test public void blockPublisherHidesItsBooksUntilUnblockAll() throws Exception {
        String blocked = "ترجمہ قرآن مجید";
        shadowOf(reportChoices(blocked)).clickOnItem(2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("home", activity.screen);
        assertFalse(texts().contains(blocked));
        assertTrue(texts().contains("تفسیر ابن کثیر"));
        ArrayList<View> arrows = new ArrayList<>();
        activity.contentLayout.findViewsWithText(arrows, "Explore Qur\u2019an Translations and Tafsir", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrows.get(0).performClick();
        Host.settle(activity);
        assertTrue(texts().contains("تفسیر ابن کثیر"));
        assertFalse(texts().contains(blocked));
        EditText search = null;
        // Keeps the last EditText among the touchable views. If there is none, search stays null
        // and setText throws, failing the test.
        for (View v : activity.contentLayout.getTouchables()) if (v instanceof EditText) search = (EditText) v;
        search.setText("قرآن");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle(activity);
        assertTrue(texts().contains("تفہیم القرآن"));
        assertFalse(texts().contains(blocked));
        // The test expects book 112 to belong to the blocked publisher, so this ai_book intent
        // must be refused with a toast while the app stays on home.
        controller.newIntent(new Intent().putExtra("ai_book", 112L));
        waitFor(() -> "This publisher is blocked. Manage blocks in Settings.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("home", activity.screen);
        activity.navigateTo("settings");
        click("Blocked publishers: 1 \u00b7 Unblock all");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts().contains("Blocked publishers: 0 \u00b7 Unblock all"));
        activity.navBar.getChildAt(0).performClick();
        Host.settle(activity);
        assertTrue(texts().contains(blocked));
    }
}
