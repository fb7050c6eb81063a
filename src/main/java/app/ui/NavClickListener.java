/*
 * One click listener for four navigation actions, chosen by kind. Kind 0 opens the source screen
 * for the book_id of a JSON result. Kind 1 opens the AI screen with the search field's text as the
 * question. Kind 2 navigates MainActivity to a named target. Any other kind opens the reader for a
 * download record's id. The casts require the matching activity and payload type for each kind.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cydenor.books.AiActivity;
import com.cydenor.books.MainActivity;
import com.cydenor.books.SourceActivity;

import org.json.JSONObject;

public final class NavClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object payload;

    public NavClickListener(Activity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object payload = this.payload;
        Activity activity = this.activity;
        switch (kind) {
            case 0:
                AiActivity aiActivity = (AiActivity) activity;
                JSONObject jsonObject = (JSONObject) payload;
                // optLong gives 0 when book_id is absent, and that 0 is what the source screen
                // then receives.
                aiActivity.startActivity(new Intent(aiActivity, SourceActivity.class).putExtra("book_id", jsonObject.optLong("book_id")));
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) activity;
                EditText editText = (EditText) payload;
                // The text is read at click time, not when the listener was built.
                mainActivity.startActivity(new Intent(mainActivity, AiActivity.class).putExtra("question", editText.getText().toString()));
                return;
            case 2:
                MainActivity navigateActivity = (MainActivity) activity;
                String target = (String) payload;
                navigateActivity.navigateTo(target);
                return;
            default:
                MainActivity readerHost = (MainActivity) activity;
                DownloadRecord downloadRecord = (DownloadRecord) payload;
                readerHost.openReader(downloadRecord.id);
                return;
        }
    }
}
