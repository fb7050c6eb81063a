/*
 * Feeds pinch gestures from the owning ReaderListView's scale detector into the reader's zoom.
 */
package app.ui;

import android.view.ScaleGestureDetector;

import com.cydenor.books.ReaderActivity;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ReaderListView owner;

    public ScaleListener(ReaderListView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        ReaderListView readerListView = this.owner;
        ReaderActivity readerActivity = readerListView.reader;
        // Each frame's scale factor multiplies the current zoom, so factors compound across
        // events; the focus Y is passed along with the new value.
        readerActivity.setZoom(detector.getScaleFactor() * readerActivity.zoomScale, detector.getFocusY());
        return true;
    }
}
