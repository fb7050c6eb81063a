/*
 * Draws a navigation icon, chosen by name, as stroked lines in one color. Each draw scales the
 * canvas so the icon's coordinates fill the view, then restores the canvas. The names home,
 * explore, downloads, account, search and back each have their own shape, and any other name gets
 * a ring with spokes.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.cydenor.books.MainActivity;

/**
 * Simple stroked vector icons for navigation, drawn on a 24x24 grid.
 */
public final class NavIcon extends View {
    /**
     * Reused across draws. Color, style, width, join and cap are set again on every onDraw.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final String iconName;
    public final int color;

    public NavIcon(MainActivity activity, String name, int iconColor) {
        super(activity);
        iconName = name;
        color = iconColor;
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // x and y scale separately, so a non-square view stretches the icon: a 48x24 view doubles
        // widths only.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        if (iconName.equals("home")) {
            path.moveTo(2f, 11f); path.lineTo(12f, 3f); path.lineTo(22f, 11f);
            path.moveTo(5f, 9f); path.lineTo(5f, 21f); path.lineTo(10f, 21f);
            path.lineTo(10f, 15f); path.lineTo(14f, 15f); path.lineTo(14f, 21f);
            path.lineTo(19f, 21f); path.lineTo(19f, 9f);
        } else if (iconName.equals("explore")) {
            path.moveTo(12f, 5f); path.cubicTo(8f, 2f, 4f, 3f, 2f, 4f); path.lineTo(2f, 20f);
            path.cubicTo(6f, 18f, 9f, 19f, 12f, 21f); path.cubicTo(15f, 19f, 18f, 18f, 22f, 20f);
            path.lineTo(22f, 4f); path.cubicTo(18f, 3f, 15f, 2f, 12f, 5f); path.lineTo(12f, 21f);
        } else if (iconName.equals("downloads")) {
            path.moveTo(3f, 8f); path.lineTo(3f, 4f); path.lineTo(10f, 4f); path.lineTo(12f, 7f);
            path.lineTo(21f, 7f); path.lineTo(21f, 20f); path.lineTo(3f, 20f); path.close();
            path.moveTo(3f, 10f); path.lineTo(21f, 10f);
        } else if (iconName.equals("account")) {
            // Circles go straight to the canvas, while lines go into path, which is stroked once
            // at the end.
            canvas.drawCircle(12f, 7f, 4f, paint);
            path.moveTo(4f, 22f); path.lineTo(4f, 20f); path.cubicTo(4f, 10f, 20f, 10f, 20f, 20f);
            path.lineTo(20f, 22f);
        } else if (iconName.equals("search")) {
            canvas.drawCircle(10f, 10f, 7f, paint);
            path.moveTo(15f, 15f); path.lineTo(22f, 22f);
        } else if (iconName.equals("back")) {
            path.moveTo(20f, 12f); path.lineTo(4f, 12f); path.moveTo(11f, 5f);
            path.lineTo(4f, 12f); path.lineTo(11f, 19f);
        } else {
            canvas.drawCircle(12f, 12f, 4f, paint);
            // Eight spokes 45 degrees apart run from radius 8 to radius 11 around the center. For
            // example, i = 2 gives a vertical spoke from (12, 20) to (12, 23).
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * i / 4;
                canvas.drawLine((float) (Math.cos(angle) * 8.0 + 12.0), (float) (Math.sin(angle) * 8.0 + 12.0),
                        (float) (Math.cos(angle) * 11.0 + 12.0), (float) (Math.sin(angle) * 11.0 + 12.0), paint);
            }
            canvas.drawCircle(12f, 12f, 8f, paint);
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
