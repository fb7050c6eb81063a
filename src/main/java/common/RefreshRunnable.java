/*
 * The main screen's periodic refresh: runs every status refresher registered for the views on
 * screen (download rows, the downloads-screen redraw, the notification status) and posts itself
 * again a second later while the activity stays resumed. onPause removes it. Callers pass kind 1;
 * the kind is kept as a public field.
 */
package common;

import com.cydenor.books.MainActivity;

import java.util.ArrayList;

public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public RefreshRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!activity.resumed) return;
        // A copy is walked, because a refresher may redraw the screen, which clears the list.
        for (Runnable update : new ArrayList<>(activity.pendingUpdates)) update.run();
        activity.handler.postDelayed(this, 1000);
    }
}
