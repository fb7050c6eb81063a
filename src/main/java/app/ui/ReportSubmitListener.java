/*
 * Handles the report dialog's send button. It reads the form, builds the JSON report body, locks
 * the dialog, and hands the body to a ReportJob on ReportHelper's executor. Nothing here closes
 * the dialog: it stays open and locked, and the job holds a reference to it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ReportJob;

public final class ReportSubmitListener implements View.OnClickListener {
        public final String kind;
        public final EditText details;
        public final CheckBox includeAnswer;
        public final String answerText;
        public final long bookId;
        public final String publisher;
        public final Spinner reasonSpinner;
        public final AlertDialog dialog;
        public final Activity activity;

        public ReportSubmitListener(
                final EditText details,
                final String kind,
                final CheckBox includeAnswer,
                final String answerText,
                final long bookId,
                final String publisher,
                final Spinner reasonSpinner,
                final AlertDialog dialog,
                final Activity activity
        ) {
            this.details = details;
            this.kind = kind;
            this.includeAnswer = includeAnswer;
            this.answerText = answerText;
            this.bookId = bookId;
            this.publisher = publisher;
            this.reasonSpinner = reasonSpinner;
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {

            final EditText details = this.details;
            final String kind = this.kind;
            final CheckBox includeAnswer = this.includeAnswer;
            final String answerText = this.answerText;
            final long bookId = this.bookId;
            final String publisher = this.publisher;
            final Spinner reasonSpinner = this.reasonSpinner;
            final AlertDialog dialog = (AlertDialog) this.dialog;

            final Activity activity = this.activity;
            JSONObject build;

            try {
                String value = details.getText().toString().trim();
                // The selected answer is attached only for ai reports with the box ticked. It is
                // cut to its first 6000 characters, so an 8000-character answer keeps 6000, and
                // the reporter's note follows it.
                if (kind.equals("ai") && includeAnswer.isChecked()) {
                    value = "Selected AI answer:\n" + answerText.substring(0, Math.min(6000, answerText.length())) + "\n\nReporter note:\n" + value;
                }
                // The reason is sent as the displayed text, not as a spinner index.
                build = new JSONObject()
                        .put("kind", kind)
                        .put("book_id", bookId)
                        .put("publisher", publisher)
                        .put("reason", reasonSpinner.getSelectedItem().toString())
                        .put("body", value);
            } catch (JSONException ex) {
                // A JSON error ends the click silently, with the dialog and its buttons still
                // enabled.
                return;
            }
            // Disables the positive and negative buttons and turns off cancelling, so the report
            // cannot be sent twice or the dialog dismissed while the job runs.
            dialog.getButton(-1).setEnabled(false);
            dialog.getButton(-2).setEnabled(false);
            dialog.setCancelable(false);
            ReportHelper.executor.execute(new ReportJob(activity, build, dialog, 1));
        }
    }
