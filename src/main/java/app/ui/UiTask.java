/*
 * Runnable that performs one of three small jobs chosen by kind. Kind 0 prefills the AI question
 * and mode when no request is running. Kind 1 syncs one catalog section on the calling thread and
 * counts down a shared counter. Any other kind restores a scroll position on the downloads tab.
 * Both the payload type (String, AtomicInteger or ScrollView) and the activity type depend on
 * kind.
 */
package app.ui;

import android.app.Activity;
import android.widget.ScrollView;

import com.cydenor.books.AiActivity;
import com.cydenor.books.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class UiTask implements Runnable {
    public final int kind;
    public final Activity target;
    public final Object payload;
    public final int value;

    /**
     * Shortcut for kind 1: value is the section id, and pending counts the sections not yet
     * finished.
     */
    public UiTask(MainActivity mainActivity, int value, AtomicInteger pending) {
        this.kind = 1;
        this.target = mainActivity;
        this.value = value;
        this.payload = pending;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int value = this.value;
        Object payload = this.payload;
        Activity activity = this.target;
        switch (kind) {
            case 0: {
                AiActivity aiActivity = (AiActivity) activity;
                String question = (String) payload;
                // The whole step is skipped while a request is in flight, so a running question is
                // not replaced.
                if (!aiActivity.requestInFlight) {
                    aiActivity.questionInput.setText(question);
                    if (!aiActivity.requestInFlight) {
                        aiActivity.modeSpinner.setSelection(value);
                        aiActivity.refreshModeUi();
                    }
                    aiActivity.questionInput.requestFocus();
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) activity;
                AtomicInteger pending = (AtomicInteger) payload;
                try {
                    BookApi.fetchBooks(mainActivity, mainActivity.store, value, "", 1);
                    BookApi.prefetchHome(mainActivity, mainActivity.store, value);
                } catch (Exception e) {
                    // a failed section still counts as finished
                } finally {
                    // decrementAndGet lets exactly one caller observe zero, so MainAction kind 1
                    // is posted once after the last section finishes, whether or not that section
                    // failed.
                    if (pending.decrementAndGet() == 0) {
                        mainActivity.runOnUiThread(new MainAction(mainActivity, 1));
                    }
                }
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                ScrollView scrollView = (ScrollView) payload;
                // The scroll is applied only if this ScrollView is still the activity's current
                // one and the downloads tab is showing, so a restore posted before a tab switch is
                // ignored.
                if (scrollView == mainActivity.scrollView && "downloads".equals(mainActivity.screen)) {
                    scrollView.scrollTo(0, value);
                }
                return;
            }
        }
    }

    public UiTask(Activity target, Object payload, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.value = value;
    }
}
