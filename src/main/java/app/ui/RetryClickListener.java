/*
 * Retries showing a page of headings: a tap removes the retry view from messageList, then passes
 * the stored results and page back to appendHeadings.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.cydenor.books.SourceActivity;

import org.json.JSONArray;

public final class RetryClickListener implements View.OnClickListener {
    public final SourceActivity activity;
    public final TextView view;
    public final JSONArray results;
    public final int page;

    public RetryClickListener(SourceActivity parent, TextView retry, JSONArray items, int nextPage) {
        activity = parent;
        view = retry;
        results = items;
        page = nextPage;
    }

    @Override
    public final void onClick(View ignored) {
        activity.messageList.removeView(view);
        activity.appendHeadings(results, page);
    }
}
