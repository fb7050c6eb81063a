/*
 * Turns a numbered action into the account screen's response to a tap. Some actions open the terms
 * or privacy page, and others switch the auth screen, add a volume row, verify a one-time code,
 * request a new code, sign out or open a delete-account dialog. Network work goes through
 * activity.runTask as a job plus a callback, whose modes pick the request and how its result is
 * handled. Most branches check activity.busy first, so taps made while a task runs are ignored.
 * The policy pages, sign-out, code verification and code request do not check it.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cydenor.books.AccountActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class AccountActionTask implements Runnable {
    public final int action;
    public final AccountActivity activity;

    public AccountActionTask(AccountActivity parent, int requestedAction) {
        action = requestedAction;
        activity = parent;
    }

    @Override
    public final void run() {
        // Actions 1 and 8 open the same terms page, 2 and 14 the same privacy page, and 3 and 12
        // the same login screen.
        switch (action) {
            case 0:
                // Sign-out: AccountCall mode 2 sends logout, and mode 3 as the callback clears the
                // token and local data and returns to login.
                activity.runTask(new AccountCall(activity, 2), new AccountCall(activity, 3));
                break;
            case 1:
                ReportHelper.openPolicyPage(activity, "terms.php");
                break;
            case 2:
                ReportHelper.openPolicyPage(activity, "privacy.php");
                break;
            case 3:
                if (!activity.busy) activity.showAuthScreen("login");
                break;
            case 4:
                if (!activity.busy) activity.showAuthScreen("register");
                break;
            case 5:
                if (!activity.busy) activity.showAuthScreen("verify");
                break;
            case 6:
                if (!activity.busy) activity.showAuthScreen("reset");
                break;
            case 7:
                ArrayList volumes = activity.volumeRows;
                // Caps the list at 20 rows. The new row is numbered one past the current count, so
                // with 3 rows it is named "Volume 4".
                if (!activity.busy && volumes.size() < 20) {
                    activity.addVolumeRow("Volume " + (volumes.size() + 1), "");
                }
                break;
            case 8:
                ReportHelper.openPolicyPage(activity, "terms.php");
                break;
            case 9:
                if (!activity.busy) activity.showDashboard();
                break;
            case 10:
                String code = activity.getFieldText("code");
                // matches tests the whole string, so "12345", "1234567" and "12 345" are all
                // rejected.
                if (!code.matches("[0-9]{6}")) {
                    activity.showError("Enter the six-digit code.");
                    break;
                }
                // The 12-character minimum applies only when the code was requested for a password
                // reset.
                if (activity.otpPurpose.equals("reset")
                        && activity.getPassword().length() < 12) {
                    activity.showError("New password must be at least 12 characters.");
                    break;
                }
                // The challenge comes from otpToken, which the response of a code request stores.
                JSONObject data = AccountActivity.buildJson(
                        "challenge", activity.otpToken,
                        "code", code,
                        "password", activity.getPassword());
                // On success, AccountCall mode 10 reaches the default branch of accept, which
                // clears otpToken and reloads the account.
                activity.runTask(new AccountRequest(activity, data, 1), new AccountCall(activity, 10));
                break;
            case 11:
                // Mode 8 has no named branch in AccountCall.run, so it sends request_code with
                // activity.email and otpPurpose. Mode 9 stores the returned challenge that action
                // 10 later sends.
                activity.runTask(new AccountCall(activity, 8), new AccountCall(activity, 9));
                break;
            case 12:
                if (!activity.busy) activity.showAuthScreen("login");
                break;
            case 13:
                if (!activity.busy) activity.showBookForm(null);
                break;
            case 14:
                ReportHelper.openPolicyPage(activity, "privacy.php");
                break;
            default:
                if (!activity.busy) {
                    EditText input = new EditText(activity);
                    input.setHint("Current password");
                    // Masks the typed characters.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Keeps the typed password out of the view's saved instance state.
                    input.setSaveEnabled(false);
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(activity.dp(20f), activity.dp(10f), activity.dp(20f), activity.dp(10f));
                    layout.addView(activity.label(14, 0xFF75867E, "Permanently delete your account, linked private data and submitted public books. "
                            + "Tokens will be revoked. Other source books and files already downloaded on devices are not removed. "
                                    + "No undo. Turn off anonymous book notifications separately in Settings."));
                    layout.addView(input);
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("Delete account permanently?")
                            .setView(layout)
                            .setNegativeButton("Keep account", null)
                            .setPositiveButton("Delete permanently", null)
                            .create();
                    dialog.show();
                    // getButton returns the button only after show(). Replacing its click listener
                    // stops the positive button from closing the dialog by itself, so
                    // PasswordConfirmListener decides when the dialog closes.
                    dialog.getButton(-1).setOnClickListener(
                            new PasswordConfirmListener(activity, input, dialog));
                }
                break;
        }
    }
}
