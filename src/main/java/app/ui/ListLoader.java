/*
 * Background job that fetches a catalog page for a source and query, then posts the outcome to the
 * UI thread. On success it posts a ListResultUpdater carrying the results; on any exception it
 * posts a CatalogStatusTask instead.
 */
package app.ui;

import com.cydenor.books.MainActivity;

public final class ListLoader implements Runnable {
    public final MainActivity activity;
    public final int sourceId;
    public final String query;
    public final int count;
    /**
     * requestId and retry are not read here; they are forwarded unchanged to whichever UI task is
     * posted.
     */
    public final int requestId;
    public final boolean retry;

    public ListLoader(MainActivity activity, int sourceId, String query, int count, int requestId, boolean retry) {
        this.activity = activity;
        this.sourceId = sourceId;
        this.query = query;
        this.count = count;
        this.requestId = requestId;
        this.retry = retry;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int sourceId = this.sourceId;
        String query = this.query;
        int count = this.count;
        int requestId = this.requestId;
        boolean retry = this.retry;
        try {
            // Fetching runs on whichever thread calls run; only the resulting view work is posted
            // with runOnUiThread.
            mainActivity.runOnUiThread(new ListResultUpdater(mainActivity, requestId, retry, BookApi.fetchBooks(mainActivity, mainActivity.store, sourceId, query, count)));
        } catch (Exception e) {
            mainActivity.runOnUiThread(new CatalogStatusTask(mainActivity, requestId, retry));
        }
    }
}
