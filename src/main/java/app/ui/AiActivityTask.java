/*
 * Runs one of several AiActivity operations picked by an integer code that is fixed at
 * construction, so one Runnable type covers sending, consent, scrolling, closing, opening sources,
 * clearing the chat and switching modes. Each run reads and changes the activity's public fields
 * and views directly, so it has to run on the thread that created those views.
 */
package app.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.cydenor.books.AiActivity;
import com.cydenor.books.SourceActivity;

import org.json.JSONArray;

/** Generic AI-activity operation: 0 send, 1 consent, 2/3 scroll chat,
 *  4 finish, 5 open sources, 6 clear chat,
 *  7/8 select a mode, otherwise finish. */
public final class AiActivityTask implements Runnable {
    public final int action;
    public final AiActivity activity;

    public AiActivityTask(AiActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                activity.askQuestion();
                break;
            case 1:
                activity.showConsentDialog(false);
                break;
            case 2:
            case 3:
                activity.scrollView.fullScroll(View.FOCUS_DOWN);
                break;
            case 4:
                activity.finish();
                break;
            case 5:
                activity.startActivity(new Intent(activity, SourceActivity.class));
                break;
            case 6:
                // Clearing does nothing while a request is in flight. Otherwise the generation
                // counter is bumped first, and then the history, the message views and the input
                // are all reset.
                if (activity.requestInFlight) break;
                activity.generation++;
                activity.history = new JSONArray();
                activity.messageList.removeAllViews();
                activity.questionInput.setText("");
                // introView may be null; the intro and the centred layout are only restored when
                // it exists.
                if (activity.introView != null) {
                    activity.introView.setVisibility(View.VISIBLE);
                    // Center the intro again for the empty state.
                    activity.scrollContent.setGravity(Gravity.CENTER);
                }
                activity.statusText.setText(
                        "Chat cleared on this device. Google's retention terms still apply to sent messages.");
                break;
            case 7:
                // Mode changes are ignored during a request. Code 7 selects spinner position 0 and
                // code 8 selects position 1, and then refreshModeUi brings the rest of the screen
                // in line.
                if (!activity.requestInFlight) {
                    activity.modeSpinner.setSelection(0);
                    activity.refreshModeUi();
                }
                break;
            case 8:
                if (!activity.requestInFlight) {
                    activity.modeSpinner.setSelection(1);
                    activity.refreshModeUi();
                }
                break;
            // Any code outside 0–8 finishes the activity, just like code 4.
            default:
                activity.finish();
                break;
        }
    }
}
