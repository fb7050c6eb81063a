/*
 * Draws one PDF page row: a white rectangle as wide as the reader's view width times zoom, centred
 * and then shifted sideways by scrollPivot. The cached bitmap is stretched into it, or, if there
 * is none, a status line is drawn. The adapter sets pageIndex, bitmap and cacheKey before the view
 * is drawn.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cydenor.books.ReaderActivity;

public final class PdfPageView extends View {
    public final ReaderActivity reader;
    public int pageIndex;
    public Bitmap bitmap;
    public String cacheKey = "";

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF rect = new RectF();

    public PdfPageView(ReaderActivity reader) {
        super(reader);
        this.reader = reader;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float renderedWidth = reader.viewWidth * reader.zoomScale;
        // With a 1080 px view, viewWidth 1000 and zoom 1.5, the page is 1500 px wide and baseLeft
        // is -210, so it overflows both sides equally before the pivot is added.
        final float baseLeft = (getWidth() - renderedWidth) / 2f;
        final float left = baseLeft + reader.scrollPivot;
        // Leaves a 10 dp gap at the bottom of each row between pages.
        float height = getHeight() - reader.dpToPx(10);
        rect.set(left, 0, left + renderedWidth, height);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(rect, paint);
        // A recycled bitmap is never drawn; the status text is shown instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, rect, paint);
        } else {
            paint.setColor(0xFF78887C);
            paint.setTextSize(reader.dpToPx(15));
            paint.setTextAlign(Paint.Align.CENTER);
            // The text reads "unavailable · tap to retry" when renderedKeys holds an entry for
            // this page, and "loading…" otherwise.
            String message = reader.renderedKeys.containsKey(pageIndex)
                    ? "Page " + (pageIndex + 1) + " unavailable · tap to retry"
                    : "Page " + (pageIndex + 1) + " · loading…";
            // The text sits at half the row height, but never lower than 180 dp from the top.
            canvas.drawText(message, getWidth() / 2f,
                    Math.min(getHeight() / 2f, reader.dpToPx(180)), paint);
        }
    }
}
