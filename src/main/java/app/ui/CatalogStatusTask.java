/*
 * Holds two follow-ups for MainActivity, chosen by which constructor builds the task. The (int,
 * boolean) form reports a failed catalog load, and the (boolean, int) form restores the scroll
 * position after a re-render.
 */
package app.ui;

import com.cydenor.books.MainActivity;

public final class CatalogStatusTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int requestId;
    public final boolean append;

    public CatalogStatusTask(MainActivity parent, int id, boolean more) {
        mode = 0;
        activity = parent;
        requestId = id;
        append = more;
    }

    public CatalogStatusTask(MainActivity parent, boolean more, int offset) {
        mode = 1;
        activity = parent;
        append = more;
        requestId = offset;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Only the latest request reports, and older ones are ignored. A failed append
                // moves page back by one with a floor of 1, so 3 becomes 2 and 1 stays 1.
                if (requestId == activity.requestId) {
                    if (append)
                        activity.page = Math.max(1, activity.page - 1);
                    activity.showToast("Live catalog unavailable. Cached books are still available.");
                }
                break;
            default:
                // In this mode requestId holds the scroll offset to restore.
                activity.scrollView.scrollTo(0, append ? requestId : 0);
                break;
        }
    }
}
