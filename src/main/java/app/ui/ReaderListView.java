/*
 * A ListView for the reader that splits touches between normal list scrolling and the reader's own
 * zoom and horizontal panning. Every event goes to the scale and gesture detectors first. Once a
 * second finger, a pinch or a sideways drag while zoomed is seen, the list receives one cancel
 * event. The rest of that gesture then moves the reader's scrollPivot until the finger lifts.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

import com.cydenor.books.ReaderActivity;

public final class ReaderListView extends ListView {
    /**
     * True while this view owns the current gesture; it is reset on each down and again on up or
     * cancel.
     */
    public boolean cancelled;
    public float lastX;
    public float startX;
    public float lastY;
    public final ReaderActivity reader;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ReaderListView(ReaderActivity readerActivity) {
        super(readerActivity);
        this.reader = readerActivity;
        this.scaleDetector = new ScaleGestureDetector(readerActivity, new ScaleListener(this));
        this.gestureDetector = new GestureDetector(readerActivity, new GestureListener(this));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.cancelled = false;
            float x = event.getX();
            this.startX = x;
            this.lastX = x;
            this.lastY = event.getY();
        }
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        boolean passThrough = true;
        // A pan takes over only when zoomed, the X travel from the down point exceeds 12 dp, and
        // that travel is more than 1.25 times the Y travel. lastY is set only on down, so both
        // distances are measured from the down point; for example 30 px sideways against 20 px
        // down passes, since 30 exceeds 25.
        if (event.getPointerCount() > 1 || this.scaleDetector.isInProgress() || (this.reader.zoomScale > 1.0f && event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - this.startX) > this.reader.dpToPx(12.0f) && Math.abs(event.getX() - this.startX) > Math.abs(event.getY() - this.lastY) * 1.25f)) {
            passThrough = false;
        }
        // Once zooming or panning horizontally, cancel the list's own touch handling
        if ((!passThrough) && !this.cancelled) {
            MotionEvent cancel = MotionEvent.obtain(event);
            // The cancel is sent on a copy, so the original event is left unchanged and is
            // consumed below.
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            this.cancelled = true;
        }
        if (this.cancelled) {
            if (event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE && !this.scaleDetector.isInProgress()) {
                ReaderActivity readerActivity = this.reader;
                // The horizontal offset accumulates each move delta and is clamped to half the
                // extra width. For example, zoom 2 on a 1000 px view allows -500 to 500.
                readerActivity.scrollPivot += event.getX() - this.lastX;
                float limit = ((readerActivity.zoomScale - 1.0f) * readerActivity.viewWidth) / 2.0f;
                readerActivity.scrollPivot = Math.max(-limit, Math.min(limit, readerActivity.scrollPivot));
                readerActivity.invalidateVisibleChildren();
            }
            // On a pointer going up, tracking the X of the pointer that stays down keeps the next
            // delta from jumping.
            this.lastX = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getX(event.getActionIndex() == 0 ? 1 : 0) : event.getX();
            // Up or cancel ends the owned gesture: ownership is released and the reader schedules
            // a save.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                this.cancelled = false;
                super.performClick();
                this.reader.scheduleSave();
            }
            return true;
        }
        this.lastX = event.getX();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
