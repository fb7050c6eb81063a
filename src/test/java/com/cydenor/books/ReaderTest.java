/*
 * Robolectric tests of the PDF reader, using a shadow PdfRenderer that draws the sample PDF's
 * pages. Before each test a sample PDF is copied into the app's download folder and a completed
 * "tasks" row is inserted that points at it. This makes the shelf show a cover tagged with the
 * task id. Each test opens MainActivity on the shelf, taps the cover and builds ReaderActivity
 * from the intent the shelf started. It then drives the reader's paging, go-to-page dialog, zoom,
 * remembered position, Save copy, damaged-file and missing-file paths, and close. The looper is
 * advanced in small steps until renders and toasts appear.
 */
package com.cydenor.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import app.ui.BookDatabase;
import app.ui.PdfPageView;
import backend.BackendServer;
import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {host.ShadowPdfRenderer.class, host.ShadowPdfRenderer.ShadowPage.class})
public class ReaderTest {
    BackendServer server;
    // BookDatabase.hashId(101, url) serves as the row id, as part of the PDF's file name and as
    // the tag of the cover view on the shelf.
    String taskId;
    File pdf;

    /** A completed download of book 101's first volume, as DownloadStarter and DownloadService leave it. */
    @Before public void downloadedBook() throws Exception {
        // A finger on the phone's screen puts its windows in touch mode; the reader's list moves only there.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        server = Host.startBackend();
        String url = server.url() + "files/jild-1.pdf";
        taskId = BookDatabase.hashId(101, url);
        // The PDF is stored at "Example Reader/<taskId>.pdf" under the app's external Downloads
        // folder; the row's path column points to it.
        pdf = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "Example Reader/" + taskId + ".pdf");
        pdf.getParentFile().mkdirs();
        Files.copy(new File("stubs/host/resources/backend/files/jild-1.pdf").toPath(), pdf.toPath());
        ContentValues row = new ContentValues();
        row.put("id", taskId); row.put("book", 101); row.put("title", "Link 1"); row.put("url", url);
        row.put("status", "completed"); row.put("done", pdf.length()); row.put("total", pdf.length());
        row.put("path", pdf.getAbsolutePath()); row.put("created", System.currentTimeMillis());
        // Try-with-resources closes the database helper once the single row is inserted.
        try (BookDatabase db = new BookDatabase(app)) { db.getWritableDatabase().insert("tasks", null, row); }
    }

    @After public void stop() { server.stop(); }

    /** The shelf ("downloads" screen) of MainActivity with the book's cover on it. */
    MainActivity shelf() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("downloads", true)).setup().get();
        Host.settle(main);
        return main;
    }

    /** Taps the cover, starts the reader the app asked for and waits until its first page is drawn. */
    ActivityController<ReaderActivity> open(MainActivity main) {
        // Robolectric records an activity start but does not launch it, so the recorded intent is
        // used to build the reader by hand.
        main.getWindow().getDecorView().findViewWithTag(taskId).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, started).setup();
        ReaderActivity reader = controller.get();
        // Opening is complete only when the list has a page view and that page's bitmap has been
        // rendered, because rendering finishes later than layout.
        waitFor(() -> reader.pageList.getChildCount() > 0 && page(reader).bitmap != null);
        return controller;
    }

    static PdfPageView page(ReaderActivity reader) { return (PdfPageView) reader.pageList.getChildAt(0); }

    static void click(ReaderActivity reader, String text) {
        Host.find(reader.getWindow().getDecorView(), text).performClick();
        // A condition that is always true still runs one 50 ms looper step, because waitFor checks
        // only after its loop body. This lets work posted by the click run.
        waitFor(() -> true);
    }

    /** Lets the main looper's clock run (posted and delayed work, background renders) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Each step advances the looper clock by 50 ms and sleeps 20 ms of real time, so
        // background renders can finish. The whole wait is limited to 60 seconds of wall-clock
        // time.
        long end = System.currentTimeMillis() + 60000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (!condition.getAsBoolean());
    }

    static void doubleTap(ReaderActivity reader) {
        long t = SystemClock.uptimeMillis();
        float x = reader.pageList.getWidth() / 2f, y = reader.pageList.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {t, t + 50, t + 150, t + 200};
        // Sends two taps 150 ms apart at the list's centre. times[i & 2] picks each event's down
        // time: i = 0 and 1 give times[0], and i = 2 and 3 give times[2], so each UP shares the
        // down time of its own DOWN.
        for (int i = 0; i < 4; i++) reader.pageList.dispatchTouchEvent(MotionEvent.obtain(times[i & 2], times[i], actions[i], x, y, 0));
    }

    static String indicator(ReaderActivity reader) { return reader.pageIndicator.getText().toString(); }

    @Test public void opensFromTheShelfWithThePdfsPages() {
        ReaderActivity reader = open(shelf()).get();
        List<String> texts = Host.texts(reader.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Link 1", "1 / 6 ▾")));
        Bitmap bitmap = page(reader).bitmap;
        int ink = 0;
        // Counts pixels that are not pure white; more than 100 shows the page's text was actually
        // drawn.
        for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) != Color.WHITE) ink++;
        assertTrue("page 1 has the PDF's text drawn", ink > 100);
        // The bitmap's height over width must match 595/420, about 1.417, within 0.01, so pages
        // keep their proportions.
        assertEquals(595f / 420f, (float) bitmap.getHeight() / bitmap.getWidth(), 0.01f);
    }

    @Test public void nextPreviousAndGoToPage() {
        ReaderActivity reader = open(shelf()).get();
        click(reader, "Next ›");
        click(reader, "Next ›");
        assertEquals("3 / 6 ▾", indicator(reader));
        click(reader, "‹ Previous");
        assertEquals("2 / 6 ▾", indicator(reader));
        // Positions are zero-based, so page 2 is at position 1.
        assertEquals(1, reader.pageList.getFirstVisiblePosition());
        // "7" is beyond the 6 pages: it only shows the range toast and leaves the page unchanged.
        // "5" then moves to page 5, which is position 4.
        for (String typed : new String[] {"7", "5"}) {
            reader.pageIndicator.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Go to page", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
        }
        assertEquals("Enter a page between 1 and 6", ShadowToast.getTextOfLatestToast());
        assertEquals("5 / 6 ▾", indicator(reader));
        assertEquals(4, reader.pageList.getFirstVisiblePosition());
    }

    @Test public void zoomButtonsAndDoubleTapRerenderWider() {
        ReaderActivity reader = open(shelf()).get();
        int width = page(reader).bitmap.getWidth();
        for (int i = 0; i < 5; i++) click(reader, "+");
        assertEquals(3f, reader.zoomScale, 0.001f);
        for (int i = 0; i < 6; i++) click(reader, "−");
        assertEquals(1f, reader.zoomScale, 0.001f);
        // From 1x a double tap zooms to 2x. The wider bitmap arrives later, and its cache key ends
        // with the current render width.
        doubleTap(reader);
        assertEquals(2f, reader.zoomScale, 0.001f);
        waitFor(() -> page(reader).bitmap.getWidth() > width);
        assertTrue(page(reader).cacheKey.endsWith(":" + reader.renderWidth()));
        // One extra looper step runs before the second double tap, which returns the zoom to 1x.
        waitFor(() -> true);
        doubleTap(reader);
        assertEquals(1f, reader.zoomScale, 0.001f);
    }

    @Test public void reopeningReturnsToTheSamePage() {
        MainActivity main = shelf();
        ActivityController<ReaderActivity> first = open(main);
        for (int i = 0; i < 3; i++) click(first.get(), "Next ›");
        // Destroying the first reader must store its page, so opening it again shows page 4 at
        // position 3.
        first.pause().stop().destroy();
        ReaderActivity again = open(main).get();
        assertEquals("4 / 6 ▾", indicator(again));
        assertEquals(3, again.pageList.getFirstVisiblePosition());
        // Turned while the PDF is still opening (its render thread busy): the stored page stays.
        main.getWindow().getDecorView().findViewWithTag(taskId).performClick();
        ActivityController<ReaderActivity> opening = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity());
        // A 60-second task queued on the render executor before setup keeps the PDF from opening.
        // The rotation-style recreate therefore happens while opening is still pending. An
        // interrupt ends the sleep without error.
        opening.get().renderExecutor.execute(() -> { try { Thread.sleep(60000); } catch (InterruptedException destroyed) { } });
        ReaderActivity turned = opening.setup().recreate().get();
        waitFor(() -> turned.pageList.getChildCount() > 0);
        // The recreated reader must keep the stored page 4 and not the first page it would show
        // before the PDF finishes opening.
        assertEquals("4 / 6 ▾", indicator(turned));
    }

    @Test public void saveCopiesThePdfToTheChosenDocument() throws Exception {
        ReaderActivity reader = open(shelf()).get();
        click(reader, "Save");
        ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // Save asks the system for a new document and suggests the name that
        // DownloadService.buildFileName gives for this title and task id.
        assertEquals(DownloadService.buildFileName("Link 1", taskId), asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        File copy = new File(reader.getCacheDir(), "copy.pdf");
        // A file Uri in the cache directory stands as the chosen document; the reader must write
        // the PDF's exact bytes to it.
        shadowOf(reader).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        waitFor(() -> "PDF copy saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
        // The parent folder of this path does not exist, so writing fails and the failure toast
        // must appear.
        File unwritable = new File(reader.getCacheDir(), "no-such-folder/copy.pdf");
        shadowOf(reader).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unwritable)));
        waitFor(() -> "Could not save a copy.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void damagedFileShowsCannotOpenAndCloseLeaves() throws Exception {
        // The bytes start like a PDF header but are not a valid document, so opening fails. The
        // dialog's button must then finish the reader.
        Files.write(pdf.toPath(), "%PDF-1.4 not really a PDF".getBytes());
        MainActivity main = shelf();
        main.getWindow().getDecorView().findViewWithTag(taskId).performClick();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Cannot open PDF", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reader::isFinishing);
    }

    @Test public void missingFileDoesNotOpenTheReader() {
        MainActivity main = shelf();
        // The file is deleted after the shelf is built, so the tap finds the row but not its file.
        // No reader is started and a toast asks for a new download.
        assertTrue(pdf.delete());
        main.getWindow().getDecorView().findViewWithTag(taskId).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("PDF file is missing. Please download again.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void closeLeavesTheReader() {
        ReaderActivity reader = open(shelf()).get();
        // The bare "‹" button closes the reader, which must leave it finishing.
        click(reader, "‹");
        assertTrue(reader.isFinishing());
    }
}
