/*
 * Applies a book JSON object to AccountActivity by mode: mode 0 opens the book form with it unless
 * a task is running, mode 1 submits it with false, and any other mode submits it with true.
 */
package app.ui;

import com.cydenor.books.AccountActivity;

import org.json.JSONObject;

public final class AccountResponseTask implements Runnable {
    public final int mode;
    public final AccountActivity activity;
    public final JSONObject response;

    public AccountResponseTask(AccountActivity parent, JSONObject data, int mode) {
        this.mode = mode;
        activity = parent;
        response = data;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (!activity.busy)
                    activity.showBookForm(response);
                break;
            case 1:
                activity.submitBook(response, false);
                break;
            default:
                activity.submitBook(response, true);
                break;
        }
    }
}
