/*
 * Refreshes AiActivity's mode-dependent UI each time the spinner reports a selection, including
 * the first report after layout. A cleared selection does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.cydenor.books.AiActivity;

public final class AiSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final AiActivity activity;

    public AiSpinnerListener(AiActivity parent) {
        activity = parent;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        activity.refreshModeUi();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
