/*
 * Dialog button handler whose behaviour is picked by an integer code. The stored Activity is cast
 * to MainActivity or ReaderActivity depending on the case, so the code and the activity must
 * match.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.cydenor.books.MainActivity;
import com.cydenor.books.ReaderActivity;

/** Generic dialog-button action: 0 = clear publisher blocks,
 *  1 = go to Explore, otherwise finish the reader. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public DialogClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                final MainActivity main = (MainActivity) activity;
                // Removes every saved publisher block at once and then re-renders. apply writes to
                // disk in the background, but the in-memory preferences are already empty when
                // renderScreen reads them.
                main.getSharedPreferences("publisher_blocks", Context.MODE_PRIVATE).edit().clear().apply();
                main.renderScreen();
                break;
            }
            case 1:
                ((MainActivity) activity).navigateTo("explore");
                break;
            // Every code other than 0 and 1 expects a ReaderActivity and closes it.
            default:
                ((ReaderActivity) activity).finish();
                break;
        }
    }
}
