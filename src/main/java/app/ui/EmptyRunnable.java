/*
 * Runnable whose run returns without acting in either branch. DownloadStatusUpdater passes kind 0
 * as the action of the "Pausing…" button, so tapping that button does nothing.
 */
package app.ui;

public final class EmptyRunnable implements Runnable {
    public final int kind;

    public EmptyRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                return;
            default:
                return;
        }
    }
}
