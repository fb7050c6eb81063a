/*
 * One AI question round trip, chosen by kind. Kind 4 is the job: it posts the prepared payload to
 * the "ask" action. Kind 5 is the result: it shows the answer card for the question it carries,
 * keeps the turn in the chat history and offers the recommended books, the source references and
 * a report link. Any other kind is that report link's click, which opens the report dialog for
 * the answer text it carries.
 */
package app.net;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydenor.books.AiActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.BookApi;
import app.ui.JsonCallback;
import app.ui.JsonRequest;
import app.ui.NavClickListener;
import app.ui.ReportHelper;
import app.ui.SourceClickListener;

public final class ProviderFactory implements JsonRequest, JsonCallback, View.OnClickListener {
    public final int kind;
    public final AiActivity activity;
    public final Object payload;

    public ProviderFactory(AiActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final JSONObject run() throws IOException {
        return activity.callApi("ask", (JSONObject) payload);
    }

    /**
     * The reply must carry "answer"; without it the JSONException reaches the caller, which
     * reports an unreadable response. "books" (catalog books) and "references" (source headings
     * with a book_id) are optional.
     */
    @Override
    public final void onResponse(JSONObject response) throws JSONException {
        AiActivity activity = this.activity;
        String question = (String) payload;
        String answer = response.getString("answer");
        LinearLayout card = activity.addMessage("AI", answer);
        // Only the six most recent turns are kept, and those are what the next question sends.
        activity.history.put(new JSONObject().put("question", question).put("answer", answer));
        while (activity.history.length() > 6) activity.history.remove(0);
        JSONArray books = response.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            if (book == null || ReportHelper.isPublisherBlocked(activity, book)) continue;
            addLink(card, "Open " + BookApi.getArabicTitle(book) + " →", new SourceClickListener(activity, book, 1));
        }
        JSONArray references = response.optJSONArray("references");
        for (int i = 0; references != null && i < references.length(); i++) {
            JSONObject reference = references.optJSONObject(i);
            if (reference == null) continue;
            addLink(card, reference.optString("heading") + " · " + reference.optString("book_title") + " →", new NavClickListener(activity, reference, 0));
        }
        addLink(card, "Report this answer", new ProviderFactory(activity, answer, 6));
        activity.questionInput.setText("");
        activity.statusText.setText("AI answer · not a verified book-content search. Verify important matters.");
    }

    @Override
    public final void onClick(View view) {
        ReportHelper.showReportDialog(activity, "ai", 0L, "", (String) payload);
    }

    public final void addLink(LinearLayout card, String label, View.OnClickListener listener) {
        TextView link = activity.makeText(14, 0xFF7771D6, label);
        link.setPadding(0, activity.dp(12), 0, activity.dp(12));
        link.setOnClickListener(listener);
        card.addView(link);
    }
}
