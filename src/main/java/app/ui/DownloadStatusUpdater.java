/*
 * Refreshes one book's download row from the task record in the store: the size text, a progress
 * bar, a status line and a row of action buttons. It re-reads the task on every run, so it can be
 * posted repeatedly, and uses the status "none" when no task exists. Buttons are rebuilt only when
 * the status differs from the one held in the shared lastStatus slot. Repeated runs with an
 * unchanged status therefore keep the existing buttons and their listeners.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydenor.books.MainActivity;

public final class DownloadStatusUpdater implements Runnable {
    public final MainActivity activity;
    public final String taskId;
    public final TextView titleView;
    public final ProgressBar progressBar;
    public final TextView statusView;
    /**
     * Single-element slot, owned by the caller, that holds the status the buttons were last built
     * for; it outlives a single run.
     */
    public final String[] lastStatus;
    public final LinearLayout actionsLayout;
    public final long bookId;
    public final String bookTitle;
    public final String bookUrl;

    public DownloadStatusUpdater(MainActivity activity, String taskId, TextView titleView, ProgressBar progressBar, TextView statusView, String[] lastStatus, LinearLayout actionsLayout, long bookId, String bookTitle, String bookUrl) {
        this.activity = activity;
        this.taskId = taskId;
        this.titleView = titleView;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.lastStatus = lastStatus;
        this.actionsLayout = actionsLayout;
        this.bookId = bookId;
        this.bookTitle = bookTitle;
        this.bookUrl = bookUrl;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        BookDatabase bookDatabase = mainActivity.store;
        String taskId = this.taskId;
        DownloadRecord task = bookDatabase.getTask(taskId);
        String status = task == null ? "none" : task.status;
        String sizeText;
        if (task != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(BookApi.formatSize(task.done));
            // The total is appended only when it is known and positive, giving "downloaded /
            // total"; otherwise only the downloaded size is shown.
            sb.append(task.total > 0 ? " / ".concat(BookApi.formatSize(task.total)) : "");
            sizeText = sb.toString();
        } else {
            sizeText = "";
        }
        TextView textView = this.titleView;
        textView.setText(sizeText);
        // 8 and 0 are View.GONE and View.VISIBLE, so the size line hides when there is no task.
        textView.setVisibility(task == null ? 8 : 0);
        // The bar is shown only for in-progress or paused states; completed, error and none hide
        // it.
        boolean active = status.equals("running") || status.equals("queued") || status.equals("pausing") || status.equals("paused");
        ProgressBar progressBar = this.progressBar;
        progressBar.setVisibility(active ? 0 : 8);
        // Without a positive total no percentage can be computed, so the bar runs indeterminately.
        progressBar.setIndeterminate(task != null && task.total <= 0);
        progressBar.setMax(100);
        if (task != null && task.total > 0) {
            // The percentage is an integer clamped to 100. For example, 512 of 2048 bytes gives
            // 25, and the clamp covers downloaded exceeding total.
            progressBar.setProgress((int) Math.min(100, (task.done * 100) / task.total));
        }
        String detail = "";
        if (task != null) {
            if (status.equals("running")) {
                detail = "Downloading: ".concat(task.total > 0 ? ((task.done * 100) / task.total) + "%" : BookApi.formatSize(task.done));
            } else if (status.equals("queued")) {
                detail = "Queued\u2026";
            } else if (status.equals("pausing")) {
                detail = "Pausing\u2026";
            } else if (status.equals("completed")) {
                // An empty publicUri means the file stayed in app storage rather than the public
                // downloads folder.
                detail = task.publicUri.isEmpty() ? "Downloaded \u00b7 saved in app" : "Downloaded \u00b7 Downloads/Example Reader";
            } else if (status.equals("error")) {
                detail = task.error;
            } else if (status.equals("paused")) {
                StringBuilder sb2 = new StringBuilder("Paused \u00b7 ");
                sb2.append(BookApi.formatSize(task.done));
                sb2.append(" saved");
                detail = sb2.toString();
            }
        }
        TextView textView2 = this.statusView;
        textView2.setText(detail);
        // Unknown statuses, and the case with no task, leave detail empty, which hides the status
        // line.
        textView2.setVisibility(detail.isEmpty() ? 8 : 0);
        String[] lastStatus = this.lastStatus;
        // Comparing against the last built status avoids tearing down and recreating the buttons
        // on every refresh.
        if (!status.equals(lastStatus[0])) {
            lastStatus[0] = status;
            LinearLayout linearLayout = this.actionsLayout;
            linearLayout.removeAllViews();
            if (status.equals("completed")) {
                mainActivity.addButton(linearLayout, "\u25a3  Read PDF", -14669514, new MainTask(mainActivity, taskId, 1));
            } else if (status.equals("running") || status.equals("queued")) {
                mainActivity.addButton(linearLayout, "Pause", -14669514, new MainTask(mainActivity, taskId, 2));
                mainActivity.addButton(linearLayout, "Cancel", -4645340, new MainTask(mainActivity, taskId, 3));
            } else if (status.equals("pausing")) {
                mainActivity.addButton(linearLayout, "Pausing\u2026", -8484478, new EmptyRunnable(0));
            } else {
                mainActivity.addButton(linearLayout, task == null ? "\u2193  Download" : "Resume", -14669514, new DownloadStarter(mainActivity, this.bookId, this.bookTitle, this.bookUrl));
                if (task != null) {
                    // Cancel for an inactive task uses MainTask kind 4, distinct from kind 3 used
                    // while the download is running or queued.
                    mainActivity.addButton(linearLayout, "Cancel", -4645340, new MainTask(mainActivity, taskId, 4));
                }
            }
        }
    }
}
