/*
 * Draws a fallback cover sized to its bounds: a stroked rounded box split by a vertical line, with
 * the centred text "Cover unavailable" below it. Everything is drawn in one muted green whose
 * alpha follows setAlpha.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class CoverPlaceholderDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // right and bottom hold the left and top edges of the bounds, and every coordinate below
        // is offset from them.
        float right = bounds.left;
        float bottom = bounds.top;
        Paint paint = this.paint;
        // The alpha that setAlpha gave is kept.
        paint.setColor(paint.getAlpha() << 24 | 0x6C8C76);
        paint.setStyle(Paint.Style.STROKE);
        // For a bounds width of 220, the stroke is 4 and the text size is 18.7; on very small
        // bounds these are floored at 1 and 8.
        paint.setStrokeWidth(Math.max(1F, width / 55F));
        float top = bottom + height * .34F;
        float bottomBound = bottom + height * .58F;
        RectF rect = this.rect;
        rect.set(right + width * .32F, top, right + width * .68F, bottomBound);
        float radius = width * .025F;
        canvas.drawRoundRect(rect, radius, radius, paint);
        float divider = right + width * .5F;
        canvas.drawLine(divider, top, divider, bottomBound, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(8F, width * .085F));
        canvas.drawText("Cover unavailable", right + width / 2F, bottom + height * .7F, paint);
    }

    @Override
    public void setAlpha(int value) {
        paint.setAlpha(value);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
