/*
 * Handles the positive button of a text-input dialog in one of two modes fixed at construction.
 * Mode 0 checks the typed text as a backend folder URL and stores it in the settings preferences.
 * Any other mode reads a 1-based page number and moves the reader there. The activity is cast to
 * MainActivity or ReaderActivity according to mode, so the mode must match the activity that built
 * the dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.cydenor.books.MainActivity;
import com.cydenor.books.ReaderActivity;

import java.net.URL;

public final class InputDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity context;
    public final EditText input;

    public InputDialogListener(Activity context, EditText input, int mode) {
        this.mode = mode;
        this.context = context;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        EditText editText = this.input;
        Activity activity = this.context;
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                String backendUrl = editText.getText().toString().trim();
                try {
                    URL url = new URL(backendUrl);
                    // Only https URLs with no user info and no query pass. A malformed string
                    // makes the URL constructor throw, which lands in the same catch as this check
                    // and shows the same toast.
                    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null) {
                        throw new Exception();
                    }
                    if (!backendUrl.endsWith("/")) {
                        backendUrl = backendUrl.concat("/");
                    }
                    // Saving a new backend also removes the backend_failed flag.
                    mainActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("backend", backendUrl).remove("backend_failed").apply();
                    mainActivity.showToast("Backend updated.");
                    return;
                } catch (Exception e) {
                    mainActivity.showToast("Enter a valid HTTPS folder URL without query parameters.");
                    return;
                }
            default:
                ReaderActivity readerActivity = (ReaderActivity) activity;
                try {
                    int pageNumber = Integer.parseInt(editText.getText().toString());
                    // Input is 1-based. For example, 5 goes to index 4, while 0, values above
                    // pageCount or non-numeric text all fall to the range toast.
                    if (pageNumber < 1 || pageNumber > readerActivity.pageCount) {
                        throw new Exception();
                    }
                    readerActivity.goToPage(pageNumber - 1);
                    return;
                } catch (Exception e) {
                    Toast.makeText(readerActivity, "Enter a page between 1 and " + readerActivity.pageCount, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
