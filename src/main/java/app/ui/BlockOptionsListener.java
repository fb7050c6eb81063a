/*
 * Handles a choice from a book's options list. The first two items open a report for the book or
 * for its publisher, and the third asks for confirmation before blocking the source through
 * BlockPublisherListener. Any other item opens the terms page.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

public final class BlockOptionsListener implements DialogInterface.OnClickListener {
    public final String source;
    public final JSONObject book;
    public final Activity activity;
    public final MainAction callback;

    public BlockOptionsListener(Activity activity, JSONObject book, String source, MainAction callback) {

        this.activity = activity;

        this.book = book;
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        String source = this.source;
        if (which == 0 || which == 1) {
            // A book without an "id" is reported with id 0, since optLong falls back to zero.
            ReportHelper.showReportDialog(activity, which == 0 ? "book" : "publisher", book.optLong("id"), source, "");
        } else if (which == 2) {
            // "Keep" has no listener and only closes the dialog; the callback passed in runs only
            // after "Block" is chosen.
            new AlertDialog.Builder(activity).setTitle("Block publisher / source?").setMessage("Hide this publishing account's books on this device. Blocking an external source may hide many books. You can unblock all in Settings. Previously exported files are not recalled.").setNegativeButton("Keep", null).setPositiveButton("Block", new BlockPublisherListener(activity, source, callback)).show();
        } else {
            ReportHelper.openPolicyPage(activity, "terms.php");
        }
    }
}
