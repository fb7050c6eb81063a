/*
 * Fetches one page of the source's books for the current search query. When the query is non-empty
 * and skipMatches is false, it also adds the search references under matches.
 */
package app.ui;

import com.cydenor.books.SourceActivity;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class BookPageRequest implements JsonRequest {
    public final SourceActivity activity;
    public final int page;
    public final boolean skipMatches;

    public BookPageRequest(SourceActivity parent, int nextPage, boolean skipDuringSearch) {
        activity = parent;
        page = nextPage;
        skipMatches = skipDuringSearch;
    }

    @Override
    public final JSONObject run() throws IOException, JSONException {
        JSONObject result;
        // The query is URL-encoded, so page 2 with "sci fi" sends "&page=2&q=sci+fi".
        result = activity.requestSource("books", "&page=" + page + "&q="
                + URLEncoder.encode(activity.searchQuery, "UTF-8"));
        if (!skipMatches && !activity.searchQuery.isEmpty()) {
            result.put("matches", activity.requestSource("search", "&q="
                    + URLEncoder.encode(activity.searchQuery, "UTF-8")).optJSONArray("references"));
        }
        return result;
    }
}
