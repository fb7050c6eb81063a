/*
 * One in-flight cover load: the latest book, which is volatile because loadInto replaces it during
 * the fetch, plus weakly held waiting views.
 */
package app.ui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public final class CoverRequest {
        public volatile JSONObject book;
        public final ArrayList<WeakReference<ImageView>> waiters = new ArrayList<>();

        public CoverRequest(JSONObject book) {
            this.book = book;
        }
    }
