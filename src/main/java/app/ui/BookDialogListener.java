/*
 * Handles taps in the dialogs for one downloaded book. In mode 0 it serves the item chooser: index
 * 0 opens the reader, 2 asks to confirm removal, and any other index shows file details. The
 * confirmation's Remove button carries a new listener in mode 1. That listener deletes the app's
 * PDF and its tasks row, deletes the cover when no other download shares the book, and then
 * redraws the screen.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cydenor.books.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class BookDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String bookId;

    public BookDialogListener(MainActivity parent, String id, int dialogMode) {
        mode = dialogMode;
        activity = parent;
        bookId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                if (which == 0) {
                    activity.openReader(bookId);
                } else if (which == 2) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Remove app copy?")
                            .setMessage("The app’s PDF copy will be deleted. A copy already in public Downloads will be kept.")
                            .setNegativeButton("Keep", null)
                            .setPositiveButton("Remove", new BookDialogListener(activity, bookId, 1))
                            .show();
                } else {
                    // If the record is gone from the store, the tap shows nothing.
                    DownloadRecord item = activity.store.getTask(bookId);
                    if (item != null) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Downloaded file")
                                .setMessage(item.title + "\n"
                                        + BookApi.formatSize(new File(item.path).length()) + "\n"
                                        + (item.publicUri.isEmpty() ? "Saved in app"
                                        : "Public copy: Downloads/Sample Library")
                                        + "\nRemoving the app copy keeps any existing public Downloads copy.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
                break;
            default:
                DownloadRecord item = activity.store.getTask(bookId);
                if (item != null) {
                    File file = new File(item.path);
                    // A file that is already gone counts as removed, so its stale row can still be
                    // cleared. Only a failed delete of an existing file keeps the row and shows
                    // the retry toast.
                    if (!file.exists() || file.delete()) {
                        activity.store.getWritableDatabase().delete("tasks", "id=?",
                                new String[]{bookId});
                        // The row is deleted before listing, so the scan sees only other
                        // downloads. Listing first would always find this record and keep the
                        // cover.
                        ArrayList downloads = activity.store.listTasks();
                        // Keep the cover while another download of the same book remains.
                        boolean stillUsed = false;
                        for (int i = 0, length = downloads.size(); i < length; i++) {
                            if (((DownloadRecord) downloads.get(i)).book == item.book) {
                                stillUsed = true;
                                break;
                            }
                        }
                        if (!stillUsed) {
                            CoverLoader.getInstance(activity).coverFile(item.book).delete();
                        }
                        activity.renderScreen();
                    } else {
                        activity.showToast("Could not remove the file. Please retry.");
                    }
                }
                break;
        }
    }
}
