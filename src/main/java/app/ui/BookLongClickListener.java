/*
 * Long-press handler for a downloaded-book row. It looks up the current record by id and, if one
 * exists, shows a dialog titled with the book's Arabic title offering read, details and removal,
 * handled by BookDialogListener in mode 0.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.cydenor.books.MainActivity;

import org.json.JSONObject;

public final class BookLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final DownloadRecord item;

    public BookLongClickListener(MainActivity activity, DownloadRecord item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        final String id = item.id;
        // The record is fetched again from the store, so a row whose download has since gone shows
        // no dialog. Both paths return true to consume the press.
        final DownloadRecord record = activity.store.getTask(id);
        if (record == null) return true;
        final JSONObject value = activity.downloadToJson(record);
        new AlertDialog.Builder(activity)
                .setTitle(BookApi.getArabicTitle(value))
                .setItems(new String[]{"Read PDF", "File details", "Remove app copy"}, new BookDialogListener(activity, id, 0))
                .show();
        return true;
    }
}
