/*
 * Main-screen Runnable whose extra value means different things per action. For action 0 it is a
 * request id, and the unavailable toast shows only while that request is still current and the
 * activity alive. For any other action it is a vertical scroll position in pixels.
 */
package app.ui;

import com.cydenor.books.MainActivity;

/** Generic main-thread operation: 0 = unavailable notice, otherwise scroll content. */
public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final int extra;

    /**
     * Note that extra comes before action in the parameter list.
     */
    public MainActivityTask(MainActivity activity, int extra, int action) {
        this.action = action;
        this.activity = activity;
        this.extra = extra;
    }

    @Override public final void run() {
        MainActivity a = activity;
        switch (action) {
            case 0:
                if (!a.isDestroyed() && !a.isFinishing() && extra == a.requestId)
                    a.showToast("Book is unavailable. Use normal library search.");
                break;
            default:
                a.scrollView.scrollTo(0, extra);
                break;
        }
    }
}
