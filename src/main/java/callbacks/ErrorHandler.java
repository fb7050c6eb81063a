/*
 * Shows a source book's table of contents from the "book" source response: a card for the book,
 * its headings (a hundred at a time) and a status line. Callers pass kind 4; the kind is kept as
 * a public field.
 */
package callbacks;

import com.cydenor.books.SourceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.BookApi;
import app.ui.JsonCallback;

public final class ErrorHandler implements JsonCallback {
    public final int kind;
    public final SourceActivity activity;

    public ErrorHandler(int kind, SourceActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * The response must hold "book"; a missing "headings" array shows the card with no headings.
     */
    @Override
    public void onResponse(JSONObject response) throws JSONException {
        SourceActivity activity = this.activity;
        JSONObject book = response.getJSONObject("book");
        JSONArray headings = response.optJSONArray("headings");
        activity.messageList.removeAllViews();
        activity.addMessage("Kitab-o-Sunnat", BookApi.getArabicTitle(book) + "\n" + book.optString("_cydenor_author"));
        activity.appendHeadings(headings, 0);
        int count = headings == null ? 0 : headings.length();
        activity.statusText.setText(count + " source-listed heading(s). Printed pages come from the source TOC; PDF pages are not mapped.");
    }
}
