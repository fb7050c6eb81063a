/*
 * Draws a purple four-pointed star outline scaled to fill the view.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.cydenor.books.AiActivity;

public final class SparkleIcon extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public SparkleIcon(AiActivity parent) {
        super(parent);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        Path path = new Path();
        // The tips sit at the middle of each edge of the 24-unit grid: (12, 2), (22, 12), (12, 22)
        // and (2, 12). Each control point lies on the center's side of the straight line between
        // two tips, so the sides curve inward.
        path.moveTo(12f, 2f);
        path.cubicTo(13.6f, 8.4f, 15.6f, 10.4f, 22f, 12f);
        path.cubicTo(15.6f, 13.6f, 13.6f, 15.6f, 12f, 22f);
        path.cubicTo(10.4f, 15.6f, 8.4f, 13.6f, 2f, 12f);
        path.cubicTo(8.4f, 10.4f, 10.4f, 8.4f, 12f, 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f);
        paint.setColor(0xFF7717D6);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
