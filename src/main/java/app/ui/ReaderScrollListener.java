/*
 * Follows reading position from list scrolling. Each scroll event records the first visible page,
 * updates the indicator and re-posts scrollTask 600 ms ahead. Reaching idle both schedules a save
 * and saves the position.
 */
package app.ui;

import android.os.Handler;
import android.widget.AbsListView;

import com.cydenor.books.ReaderActivity;

public final class ReaderScrollListener implements AbsListView.OnScrollListener {
    public final ReaderActivity reader;

    public ReaderScrollListener(ReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            reader.scheduleSave();
            reader.savePosition();
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        final ReaderTask task = reader.scrollTask;
        final Handler handler = reader.mainHandler;
        // Nothing is recorded before pages exist or while no row is visible.
        if (reader.pageCount == 0 || visibleCount == 0) return;
        reader.currentPage = firstVisible;
        // For example the indicator shows "5 / 120 ▾" when row 4 is first visible.
        reader.pageIndicator.setText((reader.currentPage + 1) + " / " + reader.pageCount + " ▾");
        reader.scheduleSave();
        // Removing before posting means scrollTask runs only once, 600 ms after the last scroll
        // event.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 600);
    }
}
