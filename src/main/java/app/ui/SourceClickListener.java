/*
 * Click on a source result, chosen by kind. Kind 0 opens the table of contents of a heading
 * match's book_id, kind 1 opens the book in the library, and any other kind opens the book's own
 * table of contents. Kinds 0 and 2 need a SourceActivity; kind 1 works from any AiActivity.
 */
package app.ui;

import android.view.View;

import com.cydenor.books.AiActivity;
import com.cydenor.books.SourceActivity;

import org.json.JSONObject;

public final class SourceClickListener implements View.OnClickListener {
    public final int kind;
    public final AiActivity activity;
    public final JSONObject item;

    public SourceClickListener(AiActivity activity, JSONObject item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((SourceActivity) activity).loadToc(item.optLong("book_id"));
                return;
            case 1:
                activity.openBook(item.optLong("id"));
                return;
            default:
                ((SourceActivity) activity).loadToc(item.optLong("id"));
                return;
        }
    }
}
