/*
 * Applies fetched book details only if the request that produced them is still current and the
 * activity is alive. It then switches to the detail screen, queues a "view" event and re-renders.
 */
package app.ui;

import com.cydenor.books.MainActivity;

import org.json.JSONObject;

public final class DetailOpenTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final JSONObject detail;
    public final long bookId;

    public DetailOpenTask(MainActivity activity, int requestId, JSONObject detail, long bookId) {
        this.activity = activity;
        this.requestId = requestId;
        this.detail = detail;
        this.bookId = bookId;
    }

    @Override public final void run() {
        // Details are applied only when this task's requestId equals the activity's current one;
        // otherwise they are dropped.
        if (activity.isDestroyed() || activity.isFinishing() || requestId != activity.requestId) return;
        activity.currentBook = detail;
        activity.screen = "detail";
        AuthorSession.sendEvent(activity, bookId, "view");
        activity.renderScreen();
    }
}
