/*
 * Robolectric tests that drive AiActivity, and the way into it from MainActivity, against a
 * BackendServer started before each test and stopped after it. Tests change the server's fields
 * (aiConfigured, failing) to steer its replies, then read what the activity posted from
 * server.questions and server.reports. Replies arrive asynchronously, so waitFor idles the main
 * looper and scans the visible texts until one matches, rather than asserting right after a click.
 * open() waits for the availability check to report "AI enabled" before a test acts.
 * askWithConsent takes the dialog the send button opened to be the latest AlertDialog.
 */
package com.cydenor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.BackendServer;
import host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AiTest {
    /**
     * Tests change its public fields to steer replies and read its recorded questions and reports.
     */
    BackendServer server;

    @Before public void start() throws Exception {
        // Started before any activity is built, so the availability request made during setup
        // finds it.
        server = Host.startBackend();
    }

    /**
     * JUnit runs this even when a test fails, so the backend is always shut down.
     */
    @After public void stop() { server.stop(); }

    /** Runs the main looper until a visible text starts with the prefix (20 s at most). */
    static void waitFor(Activity activity, String prefix) {
        // Each pass idles the main looper so posted UI callbacks run, then checks the texts. With
        // the 30 ms sleep that is roughly 660 passes before the 20 s deadline.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // This is a prefix match, so "AI enabled" also matches a status line with details
            // after it.
            for (String text : Host.texts(activity.getWindow().getDecorView())) if (text.startsWith(prefix)) return;
            // An interrupt ends the wait early and falls through to the failure.
            try { Thread.sleep(30); } catch (InterruptedException e) { break; }
        }
        // The message lists every visible text, which shows the state the screen reached.
        fail("No \"" + prefix + "\" in " + Host.texts(activity.getWindow().getDecorView()));
    }

    static void click(Activity activity, String text) { Host.find(activity.getWindow().getDecorView(), text).performClick(); }

    AiActivity open() {
        // setup() runs the lifecycle through resume, and that starts the availability check.
        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        // Tests that expect the not-configured state build the activity themselves, because this
        // wait would fail for them.
        waitFor(activity, "AI enabled");
        return activity;
    }

    /** Types the question, sends it and ticks consent in the dialog that opens. */
    void askWithConsent(AiActivity activity, String question) {
        activity.questionInput.setText(question);
        activity.sendButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The checkbox belongs to the activity and must be ticked before the positive button.
        // Otherwise the dialog stays open with an error, as
        // askNeedsTextAndConsentThenShowsTheAnswer checks.
        activity.consentCheckBox.setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void homeAiButtonOpensWithTheQuestionAndChecksAvailability() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The AI button's parent is the home search bar. Its EditText sibling gets the question so
        // that the question has to travel in the started intent.
        ViewGroup bar = (ViewGroup) Host.find(main.getWindow().getDecorView(), "✧ AI").getParent();
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof EditText) ((EditText) bar.getChildAt(i)).setText("namaz");
        Host.find(main.getWindow().getDecorView(), "✧ AI").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building AiActivity from the intent MainActivity queued shows that the prefilled
        // question came from that intent.
        AiActivity activity = Robolectric.buildActivity(AiActivity.class, intent).setup().get();
        assertEquals("namaz", activity.questionInput.getText().toString());
        // The trailing " · " requires more detail after "AI enabled".
        waitFor(activity, "AI enabled · ");
        assertTrue(activity.sendButton.isEnabled());
    }

    @Test public void notConfiguredLeavesSendDisabled() {
        // Set before the activity is built so its first check sees an unconfigured AI.
        server.aiConfigured = false;
        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        waitFor(activity, "AI is not configured");
        assertFalse(activity.sendButton.isEnabled());
    }

    @Test public void askNeedsTextAndConsentThenShowsTheAnswer() throws Exception {
        AiActivity activity = open();
        // With empty input, send only writes a hint to the status line and opens no dialog.
        activity.sendButton.performClick();
        assertEquals("Write a question first.", activity.statusText.getText().toString());
        activity.questionInput.setText("Namaz ki kitaben");
        activity.sendButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Agree & send", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the positive button without consent keeps the dialog open, sets the checkbox
        // error and posts nothing.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Please agree before sending", activity.consentCheckBox.getError().toString());
        assertTrue(server.questions.isEmpty());
        activity.consentCheckBox.setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        // The question is shown as a turn at once, before any answer comes back.
        assertTrue(texts.toString(), texts.contains("Namaz ki kitaben"));
        assertTrue(activity.statusText.getText().toString().startsWith("Waiting for AI…"));
        // The backend's answer starts with "Sawal: " and the question, which marks that the reply
        // was rendered.
        waitFor(activity, "Sawal: Namaz ki kitaben");
        JSONObject sent = server.questions.get(0);
        assertEquals("Namaz ki kitaben", sent.getString("question"));
        assertEquals("general", sent.getString("mode"));
        // The first question of a session goes out with an empty history.
        assertEquals(0, sent.getJSONArray("history").length());
        assertTrue(activity.statusText.getText().toString().startsWith("AI answer"));
    }

    @Test public void booksModeSendsUpToSixRecentTurns() throws Exception {
        AiActivity activity = open();
        click(activity, "▱  Books");
        askWithConsent(activity, "sawal 1");
        // Consent is asked only once per session, so later sends are plain clicks. Each pass waits
        // for the previous answer first, which makes eight questions in all.
        for (int n = 2; n <= 8; n++) {
            waitFor(activity, "Sawal: sawal " + (n - 1));
            activity.questionInput.setText("sawal " + n);
            activity.sendButton.performClick();
        }
        waitFor(activity, "Sawal: sawal 8");
        // Index 7 is the eighth question.
        JSONObject last = server.questions.get(7);
        assertEquals("books", last.getString("mode"));
        // Seven earlier turns existed but only the latest six are sent: sawal 2 at index 0 through
        // sawal 7 at index 5, and sawal 1 is dropped.
        assertEquals(6, last.getJSONArray("history").length());
        assertEquals("sawal 7", last.getJSONArray("history").getJSONObject(5).getString("question"));
        assertEquals("sawal 2", last.getJSONArray("history").getJSONObject(0).getString("question"));
    }

    @Test public void answerCardOpensBooksSourcesAndReport() throws Exception {
        AiActivity activity = open();
        click(activity, "▱  Books");
        askWithConsent(activity, "Hadith collection باب الصبر");
        waitFor(activity, "Sawal: ");
        // A source line in the answer card opens SourceActivity for its book.
        click(activity, "باب الصبر · ریاض الصالحین →");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourceActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(122, intent.getLongExtra("book_id", 0));

        click(activity, "Report this answer");
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the option that attaches the selected answer to the report.
        Host.find(report.getWindow().getDecorView(), "Include this selected AI answer for review").performClick();
        report.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Polls server.reports directly, without idling the looper, for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; server.reports.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(30);
        assertEquals("ai", server.reports.get(0).getString("kind"));
        assertTrue(server.reports.get(0).getString("body").contains("Yeh kitaben dekhein: "));

        // A book link goes back through MainActivity and finishes the AI screen.
        click(activity, "Open صحیح بخاری (اردو) →");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle(main);
        assertEquals("detail", main.screen);
        // MainActivity built from that intent shows the detail screen for book 121.
        assertEquals(121, main.currentBook.getLong("id"));
    }

    @Test public void chipsModesClearSourcesAndPrivacy() {
        AiActivity activity = open();
        // A suggestion chip fills the question, selects spinner position 1 (books) and changes the
        // hint.
        click(activity, "▱  Namaz ki books");
        assertEquals("Namaz seekhne ke liye konsi books dekhun?", activity.questionInput.getText().toString());
        assertEquals(1, activity.modeSpinner.getSelectedItemPosition());
        assertEquals("Topic ya kitab ka naam…", activity.questionInput.getHint().toString());
        click(activity, "✧  Chat");
        assertEquals(0, activity.modeSpinner.getSelectedItemPosition());
        assertEquals("Apna sawal likhein…", activity.questionInput.getHint().toString());
        // "＋" starts a new chat, which empties the input.
        click(activity, "＋");
        assertEquals("", activity.questionInput.getText().toString());
        assertTrue(activity.statusText.getText().toString().startsWith("Chat cleared"));
        click(activity, "☷");
        assertEquals(SourceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The privacy link opens the same consent dialog. Confirming it here only records consent.
        click(activity, "Privacy & consent · Google Gemini");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        activity.consentCheckBox.setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Consent enabled for this screen session. No question sent.", activity.statusText.getText().toString());
        assertTrue(server.questions.isEmpty());
    }

    @Test public void backendErrorShowsInTheStatusLine() {
        AiActivity activity = open();
        // Set after open() so the availability check still succeeded; only the "ask" call fails.
        server.failing.add("ask");
        askWithConsent(activity, "Namaz");
        waitFor(activity, "The backend failed on purpose.");
        // Send is enabled again after a failure so the user can retry.
        assertTrue(activity.sendButton.isEnabled());
    }
}
