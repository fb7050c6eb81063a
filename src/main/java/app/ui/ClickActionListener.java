/*
 * Maps an integer code to a click action on a target held as a KeyEvent.Callback, which Activities
 * and views both implement, so one listener class serves several screens. Each case casts the
 * target to the type it needs, so a code paired with the wrong target throws ClassCastException
 * when clicked.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cydenor.books.AiActivity;
import com.cydenor.books.MainActivity;
import com.cydenor.books.ReaderActivity;
import com.cydenor.books.SourceActivity;

/** Generic click action: 0/3 = privacy policy, 1 = open sources,
 *  2 = press editor "search" action, 4 = go to page prompt,
 *  otherwise close the sources screen. */
public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;

    public ClickActionListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Codes 0 and 3 open the same page; code 0 requires an AiActivity target, while code 3
            // accepts any Activity.
            case 0: ReportHelper.openPolicyPage((AiActivity) target, "privacy.php"); break;
            case 1: {
                final MainActivity main = (MainActivity) target;
                main.startActivity(new Intent(main, SourceActivity.class));
                break;
            }
            // Simulates the keyboard's search action so the editor's own action handling runs.
            case 2: ((EditText) target).onEditorAction(EditorInfo.IME_ACTION_SEARCH); break;
            case 3: ReportHelper.openPolicyPage((Activity) target, "privacy.php"); break;
            case 4: {
                final ReaderActivity reader = (ReaderActivity) target;
                // No prompt is shown before any pages are loaded.
                if (reader.pageCount == 0) break;
                // Jump straight to a page.
                final EditText input = new EditText(reader);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The hint shows the valid one-based range, for example "1–250" for a 250-page
                // file.
                input.setHint("1–" + reader.pageCount);
                // The number typed is handled by InputDialogListener in mode 1, which receives the
                // input field.
                new AlertDialog.Builder(reader)
                        .setTitle("Go to page")
                        .setView(input)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Go", new InputDialogListener(reader, input, 1))
                        .show();
                break;
            }
            // Every other code expects a SourceActivity target.
            default:
                ((SourceActivity) target).finish();
                break;
        }
    }
}
