/*
 * Runs a SourceActivity action. Action 0 starts a new search from the question box at offset 1,
 * and action 1 advances nextOffset by one and searches again with true. Any other number closes
 * the activity.
 */
package app.ui;

import com.cydenor.books.SourceActivity;

public final class SourceActionTask implements Runnable {
    public final int action;
    public final SourceActivity activity;

    public SourceActionTask(SourceActivity parent, int requestedAction) {
        action = requestedAction;
        activity = parent;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.searchQuery = activity.questionInput.getText().toString().trim();
                activity.nextOffset = 1;
                activity.searchIndex(false);
                break;
            case 1:
                activity.nextOffset += 1;
                activity.searchIndex(true);
                break;
            default:
                activity.finish();
                break;
        }
    }
}
