/*
 * Confirms the delete-account dialog. An empty password shows an error on the field and leaves the
 * dialog open; otherwise the dialog closes and the activity runs a DeleteAccountTask with that
 * password.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.cydenor.books.AccountActivity;

public final class PasswordConfirmListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText passwordInput;
    public final AccountActivity activity;

    public PasswordConfirmListener(AccountActivity activity, EditText passwordInput, AlertDialog dialog) {

        this.activity = activity;

        this.passwordInput = passwordInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String password = this.passwordInput.getText().toString();
        if (password.isEmpty()) {
            this.passwordInput.setError("Password required");
            return;
        }

        // The dialog is dismissed before the task starts, so it cannot be confirmed a second time
        // while the task runs.
        this.dialog.dismiss();
        this.activity.runTask(new DeleteAccountTask(this.activity, password),
                new AccountCall(this.activity, 4));
    }
}
