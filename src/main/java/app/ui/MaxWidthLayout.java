/*
 * A vertical LinearLayout whose measured width never exceeds 740dp.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.cydenor.books.AiActivity;

public final class MaxWidthLayout extends LinearLayout {
    public final AiActivity activity;

    public MaxWidthLayout(AiActivity parent) {
        super(parent);
        activity = parent;
        setOrientation(VERTICAL);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int available = View.MeasureSpec.getSize(widthSpec);
        // Forces the smaller of the offered width and the cap as an exact width. If dp(740f) gives
        // 1480, a 1080 offer stays 1080 and a 1600 offer becomes 1480.
        int constrained = Math.min(available, activity.dp(740f));
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(constrained, View.MeasureSpec.EXACTLY), heightSpec);
    }
}
