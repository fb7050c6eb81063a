/*
 * Robolectric tests that build MainActivity against a BackendServer started before each test, and
 * check how catalog screens combine books already stored in the app with live catalog results. A
 * test queues entries in server.changes or marks actions in server.failing, acts through views
 * found by their visible text, and calls Host.settle before asserting. Assertions cover window
 * texts, toasts, activity fields such as screen and page, and the server's log and events. Several
 * tests assert both right after a click, for the cached result, and again after settling, for the
 * live one.
 */
package com.cydenor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/** Catalog jobs from MainActivity against the backend stand-in (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    BackendServer server;
    /**
     * Rebuilt for each test after the backend is running.
     */
    MainActivity activity;

    @Before public void start() throws Exception {
        server = Host.startBackend();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts from the settled home screen.
        Host.settle(activity);
    }

    @After public void stop() {
        server.stop();
    }

    List<String> texts() { return Host.texts(activity.getWindow().getDecorView()); }

    TextView find(String text) { return Host.find(activity.getWindow().getDecorView(), text); }

    /** Taps the book card whose title is shown. */
    void openBook(String title) {
        ((View) find(title).getParent()).performClick();
        // Settles so the details screen has loaded before the caller asserts.
        Host.settle(activity);
    }

    /**
     * Depth-first pre-order search: it returns v itself if it matches, otherwise the first match
     * among the children in order, or null. For example, first(contentLayout, EditText.class)
     * gives the topmost text field.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Queues one change for the backend: a book with this id, its title nested under "rendered"
     * and a single category.
     */
    void addLiveBook(long id, int category, String title) throws Exception {
        server.changes.add(new JSONObject().put("id", id).put("book", new JSONObject().put("id", id)
                .put("title", new JSONObject().put("rendered", title)).put("categories", new org.json.JSONArray().put(category))));
    }

    @Test public void exploreShowsStoredCategoriesAndOpensOne() {
        // Child 1 of the nav bar is the Explore tab.
        activity.navBar.getChildAt(1).performClick();
        Host.settle(activity);
        List<String> texts = texts();
        assertTrue(texts.contains("Explore books"));
        assertTrue(texts.contains("کتاب و سنت ماخذ · Kitab-o-Sunnat sources"));
        TextView row = find("سیرت و تاریخ · Seerat and History");
        // Urdu rows use the activity's Urdu typeface.
        assertEquals(activity.urduTypeface, row.getTypeface());
        row.performClick();
        Host.settle(activity);
        texts = texts();
        assertEquals("list", activity.screen);
        assertTrue(texts.contains("سیرت النبی"));
        // The list is filtered to the chosen category, so a book from another category is absent.
        assertFalse(texts.contains("علم الصیغہ"));
    }

    @Test public void rowArrowShowsCachedThenLiveAndLoadsMore() throws Exception {
        // Four live books, 152 to 155, in category 6.
        for (long id = 152; id <= 155; id++) addLiveBook(id, 6, "کتاب " + id);
        find("\u279c").performClick();
        // Right after the click only cached books show; live books appear only after settling.
        assertTrue(texts().contains("علم الصیغہ"));
        assertFalse(texts().contains("کتاب 152"));
        Host.settle(activity);
        List<String> texts = texts();
        assertTrue(texts.contains("کتاب 155"));
        assertTrue(texts.contains("کتاب 152"));
        assertFalse(texts.contains("علم الصیغہ"));
        // The next page brings the cached book back while the first page's live books stay.
        find("Load more books").performClick();
        Host.settle(activity);
        texts = texts();
        assertTrue(texts.contains("کتاب 155"));
        assertTrue(texts.contains("علم الصیغہ"));
        // A further page with nothing new ends in the "No more results." toast.
        find("Load more books").performClick();
        Host.settle(activity);
        assertEquals("No more results.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failedCatalogKeepsCachedBooksAndGivesLoadMorePageBack() {
        // Makes the backend fail the "books" action.
        server.failing.add("books");
        find("\u279c").performClick();
        Host.settle(activity);
        assertEquals("Live catalog unavailable. Cached books are still available.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts().contains("علم الصیغہ"));
        find("Load more books").performClick();
        Host.settle(activity);
        // A failed load-more gives its page back, so page stays 1 and the next attempt asks for
        // page 2 again, as the log check shows.
        assertEquals(1, activity.page);
        server.failing.clear();
        find("Load more books").performClick();
        Host.settle(activity);
        assertTrue(server.log.contains("GET /catalog.php?action=books&page=2&categories=6&search="));
    }

    @Test public void searchShowsLocalMatchesThenLiveResults() throws Exception {
        // A live book in category 38 whose title contains the search word.
        addLiveBook(156, 38, "قرآن کریم");
        EditText field = first(activity.contentLayout, EditText.class);
        field.setText("قرآن");
        ((ViewGroup) field.getParent()).getChildAt(0).performClick();
        List<String> texts = texts();
        assertTrue(texts.contains("Search: قرآن"));
        assertTrue(texts.contains("تفہیم القرآن"));
        // Local matches show at once; the live match appears only after settling.
        assertFalse(texts.contains("قرآن کریم"));
        Host.settle(activity);
        assertTrue(texts().contains("قرآن کریم"));
        // The field is looked up again from the current layout before the second search.
        field = first(activity.contentLayout, EditText.class);
        field.setText("نحو");
        // Fires the keyboard's search action through an input connection, covering the IME path
        // instead of the button.
        field.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle(activity);
        texts = texts();
        assertTrue(texts.contains("Search: نحو"));
        assertTrue(texts.contains("نحو میر (جدید ایڈیشن)"));
        assertFalse(texts.contains("تفہیم القرآن"));
    }

    @Test public void bookDetailsShowVolumesBadgeAndSendViewThenBackGoesHome() throws Exception {
        openBook("ترجمہ قرآن مجید");
        List<String> texts = texts();
        assertTrue(texts.contains("Book details"));
        assertTrue(texts.contains("Sponsored placement"));
        // A two-volume book shows its title with "— 2", a volume row and one Download button per
        // volume.
        assertTrue(texts.contains("ترجمہ قرآن مجید — 2"));
        assertTrue(texts.contains("جلد 2"));
        assertEquals(2, texts.stream().filter(t -> t.endsWith("Download")).count());
        assertNotNull(first(activity.contentLayout, ImageView.class).getDrawable());
        // The view event reaches the server asynchronously, so the test polls for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; server.events.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals("{\"id\":112,\"kind\":\"view\"}", server.events.get(0).toString());
        // Back from details returns home without finishing; a second back finishes the activity.
        activity.onBackPressed();
        assertEquals("home", activity.screen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void detailsListExplicitVolumesAndSourceTocOpensSources() {
        openBook("تفہیم القرآن");
        List<String> texts = texts();
        assertTrue(texts.contains("جلد اول"));
        assertTrue(texts.contains("جلد سوم (آن لائن)"));
        // This book has no source TOC link, but صحیح بخاری below does.
        assertFalse(texts.contains("فہرستِ مضامین / Source TOC →"));
        activity.onBackPressed();
        openBook("صحیح بخاری (اردو)");
        find("فہرستِ مضامین / Source TOC →").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(121, started.getLongExtra("book_id", 0));
    }

    @Test public void bookTheBackendNoLongerHasIsHiddenWithToast() throws Exception {
        // A null book in a change means the backend no longer has it.
        server.changes.add(new JSONObject().put("id", 132).put("book", JSONObject.NULL));
        // A push naming book 132 makes the activity look the book up.
        activity.onNewIntent(new Intent().putExtra("push_title", "New book").putExtra("push_book", 132L));
        Host.settle(activity);
        assertEquals("Book is unavailable. Use normal library search.", ShadowToast.getTextOfLatestToast());
        assertEquals("home", activity.screen);
        assertTrue(activity.store.isCommunityHidden(132));
        assertNull(activity.store.getVisibleBook(132));
    }
}
