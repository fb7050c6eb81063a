/*
 * Click handler for account screen navigation: action 0 behaves like the back key, and any other
 * action code closes the account activity with an OK result carrying a true "settings" extra for
 * the caller to read.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cydenor.books.AccountActivity;

public final class AccountNavListener implements android.view.View.OnClickListener {
        public final int action;
        public final AccountActivity activity;

        public AccountNavListener(AccountActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onClick(android.view.View view) {
            switch (action) {
                case 0:
                    activity.onBackPressed();
                    break;
                default:
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("settings", true));
                    activity.finish();
                    break;
            }
        }
    }
