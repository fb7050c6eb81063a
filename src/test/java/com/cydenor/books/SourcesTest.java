/*
 * Runs SourceActivity under Robolectric against a new local backend per test. It covers the paged
 * book list, search over titles and headings, table-of-contents views, the publisher block list
 * read from shared preferences, and leaving the screen. Activities are built inside each test
 * because they start from different intents: a bare one, the one sent by the home screen's ☷
 * button, or one carrying a book_id. Screen contents are read as text lists, and AiTest.waitFor
 * holds a test until a given text is shown.
 */
package com.cydenor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import backend.BackendServer;
import host.Host;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    BackendServer server;

    @Before public void start() throws Exception {
        server = Host.startBackend();
    }

    @After public void stop() { server.stop(); }

    static List<String> texts(SourceActivity activity) { return Host.texts(activity.getWindow().getDecorView()); }

    static void click(SourceActivity activity, String text) { Host.find(activity.getWindow().getDecorView(), text).performClick(); }

    /**
     * Collections.frequency counts exact matches, so a text that only contains the label is not
     * counted.
     */
    static int count(List<String> texts, String text) { return Collections.frequency(texts, text); }

    /**
     * Counts heading rows by their page line, which is either a printed page or Printed page not
     * given, so the result is the number of headings on screen.
     */
    static long pages(SourceActivity activity) { return texts(activity).stream().filter(t -> t.startsWith("Source-listed printed page ") || t.equals("Printed page not given")).count(); }

    /** Opens Sources as the home screen's button (or the given intent) does, once its first load is shown. */
    static SourceActivity open(Intent intent) {
        SourceActivity activity = Robolectric.buildActivity(SourceActivity.class, intent).setup().get();
        // An intent with book_id opens one book's table of contents, whose first load shows "120
        // source-listed"; any other intent opens the book list showing "3 published". Waiting here
        // keeps tests from reading a screen that is still loading.
        AiTest.waitFor(activity, intent.hasExtra("book_id") ? "120 source-listed" : "3 published");
        return activity;
    }

    static Intent fromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.find(main.getWindow().getDecorView(), "☷").performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The first load shows two of the three books, judged by button counts. Load more must append
     * the third rather than replace the list, giving three TOC buttons, and then hide itself.
     */
    @Test public void openingSearchesAndLoadMoreAppends() {
        SourceActivity activity = open(fromHome());
        List<String> texts = texts(activity);
        assertTrue(activity.statusText.getText().toString().startsWith("3 published source book(s). Source/TOC only"));
        assertEquals(2, count(texts, "Open book / native PDF download →"));
        assertEquals(2, count(texts, "فہرستِ مضامین →"));
        click(activity, "Load more books");
        AiTest.waitFor(activity, "صحیح بخاری (اردو)\n");
        assertEquals(3, count(texts(activity), "فہرستِ مضامین →"));
        assertEquals(View.GONE, activity.loadMore.getVisibility());
    }

    /**
     * A query that matches no title or author must still list heading matches, each shown as
     * heading, book title and page line. When a query matches both, the heading matches must come
     * before the book cards.
     */
    @Test public void queryListsHeadingMatchesFirst() {
        SourceActivity activity = open(new Intent());
        activity.questionInput.setText("ہجرت");
        click(activity, "Search books & headings");
        AiTest.waitFor(activity, "0 published source book(s). No title/author match");
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("ہجرت مدینہ\nسیرت النبی\nSource-listed printed page: not given · PDF page not mapped"));
        assertEquals(1, count(texts, "View source headings →"));
        assertEquals(0, count(texts, "فہرستِ مضامین →"));

        activity.questionInput.setText("الص");
        click(activity, "Search books & headings");
        AiTest.waitFor(activity, "1 published");
        texts = texts(activity);
        assertTrue(texts.toString(), texts.indexOf("View source headings →") < texts.indexOf("فہرستِ مضامین →"));
        assertTrue(texts.toString(), texts.contains("باب الصبر\nریاض الصالحین\nSource-listed printed page: 27 · PDF page not mapped"));
    }

    @Test public void blockedPublishersBooksAreLeftOut() {
        // The block set is committed before the activity is built, so the first load already
        // leaves out the books of source_kitabosunnat, and no TOC button appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("publisher_blocks", 0).edit()
                .putStringSet("ids", Collections.singleton("source_kitabosunnat")).commit();
        SourceActivity activity = open(new Intent());
        assertEquals(0, count(texts(activity), "فہرستِ مضامین →"));
    }

    /**
     * Opens one table of contents from the first card, then another through a heading match. The
     * heading counts of 4 and 5 show which book each view loaded.
     */
    @Test public void tocFromCardAndMatch() {
        SourceActivity activity = open(new Intent());
        Host.find(activity.messageList, "فہرستِ مضامین →").performClick();
        AiTest.waitFor(activity, "4 source-listed heading(s)");
        assertTrue(texts(activity).contains("Printed page not given"));
        assertTrue(texts(activity).contains("Source-listed printed page 101"));

        activity.questionInput.setText("الصبر");
        click(activity, "Search books & headings");
        AiTest.waitFor(activity, "View source headings →");
        click(activity, "View source headings →");
        AiTest.waitFor(activity, "5 source-listed heading(s)");
        assertTrue(texts(activity).contains("Source-listed printed page 27"));
    }

    /**
     * Opening a book finishes Sources, and home.newIntent hands the started intent to the existing
     * home activity, which must show book 121. Its Source TOC button reopens Sources with 100 of
     * 120 headings shown. The next button adds the other 20 and then disappears, so Host.find
     * gives null.
     */
    @Test public void openBookShowsDetailsWhoseSourceTocPagesHeadings() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Host.find(home.get().getWindow().getDecorView(), "☷").performClick();
        SourceActivity activity = open(shadowOf(home.get()).getNextStartedActivity());
        activity.questionInput.setText("صحیح");
        click(activity, "Search books & headings");
        AiTest.waitFor(activity, "1 published");
        click(activity, "Open book / native PDF download →");
        assertTrue(activity.isFinishing());
        home.newIntent(shadowOf(activity).getNextStartedActivity());
        MainActivity main = home.get();
        Host.settle(main);
        assertEquals("detail", main.screen);
        assertEquals(121, main.currentBook.optLong("id"));

        Host.find(main.getWindow().getDecorView(), "فہرستِ مضامین / Source TOC →").performClick();
        activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals(100, pages(activity));
        click(activity, "Show next 100 headings →");
        assertEquals(120, pages(activity));
        assertNull(Host.find(activity.getWindow().getDecorView(), "Show next 100 headings →"));
    }

    /**
     * A new activity is opened for the second exit because the first is already finishing.
     */
    @Test public void topBarAndBackLeave() {
        SourceActivity activity = open(new Intent());
        click(activity, "‹  Sources & Fehrist");
        assertTrue(activity.isFinishing());
        activity = open(new Intent());
        click(activity, "Back to main library");
        assertTrue(activity.isFinishing());
    }

    @Test public void backendErrorShowsAndReenablesButtons() {
        // The failure is forced before the activity is built, and open() is not used because it
        // waits for a success text. After the error, both buttons must be enabled and
        // requestInFlight cleared, so a retry is not blocked.
        server.failing.add("source-api.php:books");
        SourceActivity activity = Robolectric.buildActivity(SourceActivity.class).setup().get();
        AiTest.waitFor(activity, "The backend failed on purpose.");
        assertTrue(activity.sendButton.isEnabled());
        assertTrue(activity.loadMore.isEnabled());
        assertFalse(activity.requestInFlight);
    }
}
