/*
 * Turns taps on the reader list into actions. A double tap toggles zoom, and a confirmed single
 * tap on a page drops that page's rendered entry so it is drawn again.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cydenor.books.ReaderActivity;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ReaderListView owner;

    public GestureListener(ReaderListView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        ReaderListView readerListView = this.owner;
        ReaderActivity readerActivity = readerListView.reader;
        // A scale above 1.1 counts as zoomed in and resets to 1; anything else zooms to 2, so a
        // near-1 scale such as 1.05 still zooms in.
        readerActivity.setZoom(readerActivity.zoomScale > 1.1f ? 1.0f : 2.0f, e.getY());
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        ReaderListView readerListView = this.owner;
        int position = readerListView.pointToPosition(x, y);
        ReaderActivity readerActivity = readerListView.reader;
        // pointToPosition gives -1 when no row is under the tap, and then nothing is removed. Only
        // a position present in renderedKeys triggers the redraw and prefetch and consumes the
        // tap.
        if (readerActivity.renderedKeys.remove(Integer.valueOf(position)) != null) {
            readerActivity.invalidateVisibleChildren();
            readerActivity.prefetchPages();
            return true;
        }
        return false;
    }
}
