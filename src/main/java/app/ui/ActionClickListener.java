/*
 * Wraps a Runnable as a View click listener that also carries a caseIndex; the index is kept as a
 * public field, but every click runs the same action once, on whichever thread delivers the click.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final Runnable action;
    public ActionClickListener(Runnable action, int caseIndex) { this.caseIndex = caseIndex; this.action = action; }
    // Every variant runs the wrapped action.
    @Override public final void onClick(View v) {
        switch(caseIndex) {
            case 0: action.run(); break;
            case 1: action.run(); break;
            case 2: action.run(); break;
            case 3: action.run(); break;
            case 4: action.run(); break;
            default: action.run(); break;
        }
    }
}
