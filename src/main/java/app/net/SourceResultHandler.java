/*
 * Renders a search response into the SourceActivity passed as context, and saves the retention
 * flag after a task succeeds. onResponse clears earlier results unless the flag is set. It then
 * adds a box per match, with a headings link, and a box per book, with open and contents links,
 * skipping null or publisher-blocked entries. Finally it sets load-more visibility and the status
 * line from hasMore and total.
 */
package app.net;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydenor.books.SourceActivity;

import app.ui.BookApi;
import app.ui.JsonCallback;
import app.ui.ReportHelper;
import app.ui.SourceClickListener;

import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONArray;
import org.json.JSONObject;


public final class SourceResultHandler implements OnSuccessListener<Object>, JsonCallback {
    public final Context context;
    public final boolean proxyRetention;

    public SourceResultHandler(Context context, boolean proxyRetention) {
        this.context = context;
        this.proxyRetention = proxyRetention;
    }

    @Override
    public void onResponse(JSONObject res) {
        // Any context that is not a SourceActivity fails here with ClassCastException.
        SourceActivity activity = (SourceActivity) context;
        // When the flag is set, new results are appended to the ones already shown.
        if (!proxyRetention) {
            activity.messageList.removeAllViews();
        }

        JSONArray m = res.optJSONArray("matches");
        // Checking m for null in the loop condition turns a missing matches array into zero
        // passes.
        for (int i = 0; m != null && i < m.length(); i++) {
            JSONObject o = m.optJSONObject(i);
            if (o == null || ReportHelper.isPublisherBlocked(activity, o))
                continue;
            // A null printed_page is shown as "not given".
            ViewGroup box = activity.addMessage(
                "Fehrist ke mutabiq · not verified PDF content",
                o.optString("heading")
                    + "\n" + o.optString("book_title")
                    + "\nSource-listed printed page: "
                    + (o.isNull("printed_page") ? "not given" : o.optString("printed_page"))
                    + " · PDF page not mapped"
            );
            TextView b = activity.makeText(14, 0xFF008C70, "View source headings →");
            b.setPadding(0, activity.dp(14), 0, activity.dp(14));
            // This link passes kind 0; the open-book and contents links below pass 1 and 2.
            b.setOnClickListener(new SourceClickListener(activity, o, 0));
            box.addView(b);
        }
        JSONArray books = res.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject b = books.optJSONObject(i);
            if (b == null || ReportHelper.isPublisherBlocked(activity, b))
                continue;
            ViewGroup box = activity.addMessage(
                "Kitab-o-Sunnat",
                BookApi.getArabicTitle(b) + "\n"
                    + b.optString("_cydenor_author")
            );
            TextView open = activity.makeText(14, 0xFF008C70, "Open book / native PDF download →");
            // dp(14 - 1) gives book links 13dp of vertical padding, 1dp less than the match links.
            open.setPadding(0, activity.dp(14 - 1), 0, activity.dp(14 - 1));
            open.setOnClickListener(new SourceClickListener(activity, b, 1));
            box.addView(open);
            TextView toc = activity.makeText(18, 0xFF008C70, "فہرستِ مضامین →");
            toc.setTypeface(activity.urduTypeface);
            toc.setPadding(0, activity.dp(14 - 1), 0, activity.dp(14 - 1));
            toc.setOnClickListener(new SourceClickListener(activity, b, 2));
            box.addView(toc);
        }
        // A missing hasMore reads as false, which hides the load-more control.
        activity.loadMore.setVisibility(res.optBoolean("hasMore") ? View.VISIBLE : View.GONE);
        // A missing total reads as 0. With total 0, an empty query gets the pilot-review note and
        // a non-empty one the no-title-match note. Total 3 gives "3 published source book(s).
        // Source/TOC only; not a verified passage search."
        activity.statusText.setText(res.optInt("total")
            + " published source book(s). "
            + (res.optInt("total") == 0
                ? (activity.searchQuery.isEmpty() ? "Pilot records may still await owner review. Normal library remains available." : "No title/author match; matching headings appear above.")
                : "Source/TOC only; not a verified passage search."));
    }

    @Override
    public void onSuccess(Object result) {
        // The task result is ignored; apply stores the flag without waiting for the write.
        Prefs.get(context).edit().putBoolean("proxy_retention", proxyRetention).apply();
    }
}
