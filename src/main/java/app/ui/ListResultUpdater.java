/*
 * Applies one page of catalog results to MainActivity. The page is dropped if a newer request has
 * started or the list screen is no longer shown.
 */
package app.ui;

import com.cydenor.books.MainActivity;

import org.json.JSONArray;

public final class ListResultUpdater implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final boolean append;
    public final JSONArray results;

    public ListResultUpdater(MainActivity parent, int id, boolean more, JSONArray items) {
        activity = parent;
        requestId = id;
        append = more;
        results = items;
    }

    @Override
    public final void run() {
        if (requestId != activity.requestId || !activity.screen.equals("list"))
            return;
        if (!append) {
            activity.cachedBooks = results;
        } else {
            for (int i = 0; i < results.length(); i++)
                activity.cachedBooks.put(results.opt(i));
        }
        // The offset is read before renderScreen and restored in a posted task after the new
        // layout. An append keeps the reader's place, while a fresh result scrolls back to the
        // top.
        int offset = activity.scrollView.getScrollY();
        activity.renderScreen();
        activity.scrollView.post(new CatalogStatusTask(activity, append, offset));
        // Any empty page shows the message, including a first page with no matches.
        if (results.length() == 0)
            activity.showToast("No more results.");
    }
}
