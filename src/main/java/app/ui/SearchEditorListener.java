/*
 * Starts a catalog search from the search box when the keyboard's search action or a hardware
 * Enter key is used.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydenor.books.MainActivity;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final EditText searchBox;

    public SearchEditorListener(MainActivity parent, EditText input) {
        activity = parent;
        searchBox = input;
    }

    @Override
    public final boolean onEditorAction(TextView view, int action, KeyEvent event) {
        // IME actions may arrive with a null event. A hardware Enter key comes through the event
        // instead; it searches on key-down, and its key-up is consumed.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (enter && event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (action == EditorInfo.IME_ACTION_SEARCH || enter) {
            String query = searchBox.getText().toString().trim();
            activity.searchQuery = query;
            // A new search drops any category filter and restarts at page 1. The list is first
            // filled from the local store and rendered, then loadCatalog(false) is started.
            activity.categoryId = 0;
            activity.page = 1;
            activity.cachedBooks = activity.store.queryBooks(0, 240, query);
            activity.screen = "list";
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            activity.renderScreen();
            activity.loadCatalog(false);
            return true;
        }
        // Other editor actions return false, so their default handling still applies.
        return false;
    }
}
