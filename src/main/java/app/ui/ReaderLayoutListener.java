/*
 * Tracks the usable width of the reader's page list. On each layout it subtracts the horizontal
 * padding and, if the result is positive and has changed, stores it, rebinds the rows and
 * schedules a save.
 */
package app.ui;

import android.view.View;

import com.cydenor.books.ReaderActivity;

public final class ReaderLayoutListener implements View.OnLayoutChangeListener {
    public final ReaderActivity reader;

    public ReaderLayoutListener(ReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int width = right - left - reader.pageList.getPaddingLeft()
                - reader.pageList.getPaddingRight();
        // Zero or negative widths are ignored, and an unchanged width skips rebinding every row.
        if (width <= 0 || width == reader.viewWidth) return;
        reader.viewWidth = width;
        if (reader.pageAdapter != null) reader.pageAdapter.notifyDataSetChanged();
        reader.scheduleSave();
    }
}
