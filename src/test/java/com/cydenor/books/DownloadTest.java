/*
 * Robolectric tests of downloading. A details screen's Download button adds a DownloadRecord to
 * activity.store and starts DownloadService. Its worker fetches the PDF from a local BackendServer
 * while the test thread polls the store's task list. Commands the app sends later, such as Pause
 * from the notification, reach the service only through deliver. refresh advances the main
 * looper's clock so the screen's periodic refresh redraws. pausedDownload holds the transfer
 * mid-file with server.stall and leaves a paused task with a partial .part file for the resume,
 * range, 416 and cancel tests. The last tests cover the Downloads shelf, its long-press menu,
 * shared covers and a file deleted while the activity is paused.
 */
package com.cydenor.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.CoverLoader;
import app.ui.DownloadRecord;
import backend.BackendServer;
import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Download button label: an arrow, two spaces, then the word.
     */
    static final String DOWNLOAD = "\u2193  Download";
    BackendServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void start() throws Exception {
        server = Host.startBackend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.settle(activity);
    }

    @After public void stop() {
        // pausedDownload clears stall only once the task is paused. Releasing a latch that is
        // still set keeps a blocked transfer from waiting forever when the server stops.
        if (server.stall != null) server.stall.countDown();
        server.stop();
    }

    View screen() { return activity.getWindow().getDecorView(); }

    List<String> texts() { return Host.texts(screen()); }

    /** Opens a book's details from its home card. */
    void openBook(String title) {
        ((View) Host.find(screen(), title).getParent()).performClick();
        Host.settle(activity);
    }

    void click(String text) {
        TextView view = Host.find(screen(), text);
        assertNotNull(text + " in " + texts(), view);
        view.performClick();
    }

    /** Lets a second pass so the periodic refresh runs once. */
    void refresh() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); }

    /** Polls the download tasks (off the main looper) until one has this status. */
    DownloadRecord waitFor(String status) throws InterruptedException {
        // Polls without idling the main looper because the worker updates the store by itself. The
        // matching task is looked up again for the result.
        return waitUntil(() -> task(status) != null, false) ? task(status) : null;
    }

    boolean waitUntil(BooleanSupplier condition, boolean idleMain) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Fails after 30 s, reporting the task count and the screen texts. idleMain is used where
        // the awaited result needs main-looper callbacks, such as cover files and events.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; tasks: " + activity.store.listTasks().size() + " screen: " + texts(), System.currentTimeMillis() < end);
            if (idleMain) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    DownloadRecord task(String status) {
        // Returns the first task in list order with this status, or null.
        for (DownloadRecord t : activity.store.listTasks()) if (t.status.equals(status)) return t;
        return null;
    }

    byte[] served(String name) throws Exception {
        // The expected bytes come from the test resources the backend serves.
        return getClass().getResourceAsStream("/backend/files/" + name).readAllBytes();
    }

    /** Delivers the service commands the app sent to the one running service, as Android does. */
    void deliver(DownloadService service) {
        // Drains every pending startService intent and passes each to onStartCommand with flags 0
        // and startId 2.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) service.onStartCommand(i, 0, 2);
    }

    Notification notification() {
        // Notification id 41 carries download progress and the Pause action.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(41);
    }

    /** Downloads a book's first volume still to download, from its details, to completion. */
    DownloadRecord download(String title) throws Exception {
        openBook(title);
        click(DOWNLOAD);
        // Exactly one service start is expected per download.
        assertEquals(1, Host.startServices(DownloadService.class).size());
        DownloadRecord done = waitFor("completed");
        Host.settle(activity);
        return done;
    }

    @Test public void downloadFetchesThePdfShowsProgressAndKeepsItsCover() throws Exception {
        openBook("علم الصیغہ");
        click(DOWNLOAD);
        refresh();
        // The row appears only after the periodic refresh, hence refresh() before checking.
        assertTrue(texts().toString(), texts().containsAll(List.of("Queued\u2026", "Pause", "Cancel")));
        DownloadService service = Host.startServices(DownloadService.class).get(0);
        DownloadRecord done = waitFor("completed");
        Notification shown = notification();
        // A maximum of 100 means progress is shown in percent.
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Pause", shown.actions[0].title.toString());
        assertArrayEquals(served("jild-1.pdf"), Files.readAllBytes(new File(done.path).toPath()));
        // On completion the .part file is gone and the final file holds exactly the served bytes.
        assertFalse(new File(done.path + ".part").exists());
        refresh();
        assertTrue(texts().toString(), texts().containsAll(List.of("2 KB / 2 KB", "Downloaded \u00b7 Downloads/Example Reader", "\u25a3  Read PDF")));
        // The cover for book 101 is saved while the main looper idles.
        assertTrue(waitUntil(() -> CoverLoader.getInstance(activity).coverFile(101).isFile(), true));
        waitUntil(() -> server.events.size() == 3, true);
        // The events arrive in order: view, download_start, download_complete.
        assertEquals("[{\"id\":101,\"kind\":\"view\"}, {\"id\":101,\"kind\":\"download_start\"}, {\"id\":101,\"kind\":\"download_complete\"}]", server.events.toString());
        // The service stops itself once the download has finished.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The notification's intent opens the Downloads screen.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Building MainActivity from that intent opens the shelf with one downloaded book.
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(Host.texts(shelf.getWindow().getDecorView()).contains("Downloaded books (1)"));
    }

    static ProgressBar progressBar(ViewGroup parent) {
        // Checks direct children only and returns the first ProgressBar, or null.
        for (int i = 0; i < parent.getChildCount(); i++) if (parent.getChildAt(i) instanceof ProgressBar) return (ProgressBar) parent.getChildAt(i);
        return null;
    }

    /** Starts a download from a source that stalls after 64 KiB and pauses it from the notification. */
    DownloadRecord pausedDownload(byte[] data) throws Exception {
        server.putFile("jild-1.pdf", data);
        // The latch makes the server stall mid-file until it is counted down.
        server.stall = new CountDownLatch(1);
        openBook("علم الصیغہ");
        click(DOWNLOAD);
        DownloadService service = Host.startServices(DownloadService.class).get(0);
        // The Pause action exists only once the notification has actions.
        waitUntil(() -> notification() != null && notification().actions != null, false);
        refresh();
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("Downloading: ")));
        assertEquals(View.VISIBLE, progressBar(activity.contentLayout).getVisibility());
        // This only queues a service command, which reaches the service in deliver below.
        notification().actions[0].actionIntent.send();
        // The host's TLS socket makes disconnect() wait for the blocked read, so the stalled source
        // sends on once the pause is recorded, and the worker meets the pause at its next read.
        CountDownLatch stall = server.stall;
        // Releasing the stall before the task is "pausing" could let the rest of the file arrive
        // and finish the download. The thread checks every 10 ms.
        new Thread(() -> {
            while (task("pausing") == null) LockSupport.parkNanos(10_000_000L);
            stall.countDown();
        }).start();
        // The delivered pause command is what moves the task to "pausing" and lets the helper
        // thread release the stall.
        deliver(service);
        DownloadRecord paused = waitFor("paused");
        // Cleared so stop() does not count the used latch down again.
        server.stall = null;
        long saved = new File(paused.path + ".part").length();
        assertTrue(saved > 0 && saved < data.length);
        // The recorded progress equals the .part length, which lies strictly between 0 and the
        // full size.
        assertEquals(saved, paused.done);
        refresh();
        assertTrue(texts().toString(), texts().containsAll(List.of("Resume", "Cancel")));
        return paused;
    }

    static byte[] largePdf() {
        // 256 << 10 = 262,144 bytes, four times the 64 KiB stall point, so pausing leaves a
        // partial file.
        byte[] data = new byte[256 << 10];
        // Seed 5 makes the bytes repeatable. The 9-byte "%PDF-1.4\n" header lets the file pass the
        // PDF check that aFileThatIsNotAPdfIsRefused exercises.
        new Random(5).nextBytes(data);
        System.arraycopy("%PDF-1.4\n".getBytes(), 0, data, 0, 9);
        return data;
    }

    @Test public void pauseThenResumeContinuesFromThePartFile() throws Exception {
        byte[] data = largePdf();
        DownloadRecord paused = pausedDownload(data);
        long saved = paused.done;
        click("Resume");
        Host.startServices(DownloadService.class);
        DownloadRecord done = waitFor("completed");
        // The resume asks for the bytes after the saved ones and sends the etag recorded at pause.
        // If saved were 65536, the logged entry would be "jild-1.pdf bytes=65536- " plus the etag.
        assertTrue(server.ranges.toString(), server.ranges.contains("jild-1.pdf bytes=" + saved + "- " + paused.etag));
        assertArrayEquals(data, Files.readAllBytes(new File(done.path).toPath()));
    }

    @Test public void resumeFromAServerIgnoringRangeRestartsAtZero() throws Exception {
        byte[] data = largePdf();
        pausedDownload(data);
        // The server then sends the whole file; the result must equal data, not the part followed
        // by the whole file.
        server.ignoreRange = true;
        click("Resume");
        Host.startServices(DownloadService.class);
        DownloadRecord done = waitFor("completed");
        assertArrayEquals(data, Files.readAllBytes(new File(done.path).toPath()));
    }

    @Test public void resumeOfAWholePartFileFinishesOn416() throws Exception {
        byte[] data = largePdf();
        DownloadRecord paused = pausedDownload(data);
        // Appends the missing bytes so the .part file is already complete. The resume range then
        // starts at the end of the file, the server answers 416, and the task must still complete.
        try (FileOutputStream part = new FileOutputStream(paused.path + ".part", true)) { part.write(data, (int) paused.done, data.length - (int) paused.done); }
        click("Resume");
        Host.startServices(DownloadService.class);
        DownloadRecord done = waitFor("completed");
        assertArrayEquals(data, Files.readAllBytes(new File(done.path).toPath()));
    }

    @Test public void cancelRemovesThePartFileAndTheTask() throws Exception {
        DownloadRecord paused = pausedDownload(largePdf());
        click("Cancel");
        Host.startServices(DownloadService.class);
        // Cancel deletes the .part file and the task, and the button goes back to Download.
        assertFalse(new File(paused.path + ".part").exists());
        assertTrue(activity.store.listTasks().isEmpty());
        refresh();
        assertTrue(texts().toString(), texts().contains(DOWNLOAD));
    }

    @Test public void aWebPageLinkEndsInAnErrorRowWithResume() throws Exception {
        openBook("تفہیم القرآن");
        ArrayList<View> buttons = new ArrayList<>();
        screen().findViewsWithText(buttons, DOWNLOAD, View.FIND_VIEWS_WITH_TEXT);
        // Third Download button, for the third volume, whose link leads to a web page rather than
        // a PDF.
        buttons.get(2).performClick();
        Host.startServices(DownloadService.class);
        DownloadRecord failed = waitFor("error");
        assertTrue(failed.error, failed.error.startsWith("This source is a web page"));
        refresh();
        assertTrue(texts().toString(), texts().containsAll(List.of(failed.error, "Resume")));
    }

    @Test public void aFileThatIsNotAPdfIsRefused() throws Exception {
        // HTML content must fail the PDF check and leave neither the file nor a .part behind.
        server.putFile("jild-1.pdf", "<html>sign in</html>".getBytes());
        openBook("علم الصیغہ");
        click(DOWNLOAD);
        Host.startServices(DownloadService.class);
        DownloadRecord failed = waitFor("error");
        assertEquals("Source did not return a PDF file. Try another download link.", failed.error);
        assertFalse(new File(failed.path).exists() || new File(failed.path + ".part").exists());
    }

    AlertDialog longPress(DownloadRecord task, int item) {
        // Shelf rows carry the task id as their tag. A long press opens a three-item menu.
        screen().findViewWithTag(task.id).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("[Read PDF, File details, Remove app copy]", Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(item);
        // Returns the dialog the chosen item opened, or the menu itself if none opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Confirms the removal dialog: its button's click reaches the listener through the main looper. */
    void remove(DownloadRecord task) {
        longPress(task, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the confirm listener, which the click only posts to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void downloadsShelfReadsShowsDetailsAndRemovesCopies() throws Exception {
        DownloadRecord first = download("تفہیم القرآن");
        refresh();
        // The download helper fetched the first volume; this click starts the next volume still to
        // download.
        click(DOWNLOAD);
        Host.startServices(DownloadService.class);
        waitUntil(() -> activity.store.listTasks().stream().allMatch(t -> t.status.equals("completed")), false);
        // Takes the first listed task to be the newer download.
        DownloadRecord second = activity.store.listTasks().get(0);
        // Child 2 of the nav bar is the Downloads shelf.
        activity.navBar.getChildAt(2).performClick();
        Host.settle(activity);
        assertTrue(texts().toString(), texts().contains("Downloaded books (2)"));
        // Child 0 of a shelf row is its cover image.
        assertNotNull(((ImageView) ((ViewGroup) screen().findViewWithTag(first.id)).getChildAt(0)).getDrawable());
        longPress(first, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(first.id, reader.getStringExtra("task"));
        AlertDialog details = longPress(first, 1);
        assertEquals(first.title + "\n2 KB\nPublic copy: Downloads/Sample Library\nRemoving the app copy keeps any existing public Downloads copy.", shadowOf(details).getMessage().toString());
        // Both volumes share the cover of book 111. Removing the first copy keeps it, and removing
        // the last copy deletes it.
        File cover = CoverLoader.getInstance(activity).coverFile(111);
        waitUntil(cover::isFile, true);
        remove(first);
        assertFalse(new File(first.path).exists());
        assertNull(activity.store.getTask(first.id));
        assertTrue(cover.isFile());
        assertTrue(texts().toString(), texts().contains("Downloaded books (1)"));
        remove(second);
        assertFalse(cover.exists());
        assertTrue(texts().toString(), texts().contains("Your bookshelf is waiting. Open a book and tap Download."));
    }

    @Test public void periodicRefreshShowsAMissingFileWhileResumedOnly() throws Exception {
        DownloadRecord done = download("علم الصیغہ");
        activity.navBar.getChildAt(2).performClick();
        Host.settle(activity);
        // While paused the periodic refresh does not redraw, so the deleted file still counts as
        // downloaded. After resume the row shows it missing with Resume.
        controller.pause();
        assertTrue(new File(done.path).delete());
        refresh();
        assertTrue(texts().toString(), texts().contains("Downloaded books (1)"));
        controller.resume();
        refresh();
        assertTrue(texts().toString(), texts().containsAll(List.of("Downloads in progress", "PDF file is missing. Tap Resume to download again.", "Resume")));
    }
}
