/*
 * Runnable whose run returns without acting in either branch. DownloadStatusUpdater passes kind 0
 * as the action of the "Pausing…" button, so tapping that button does nothing.
 */
package app.ui;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.cydenor.books.MainActivity;

public final class EmptyRunnable implements Runnable {
    public final int kind;

    public EmptyRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int mainDefault = MainActivity.DEFAULT_VALUE;
                return;
            default:
                int receiverValue = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
        }
    }
}
