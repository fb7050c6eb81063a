/*
 * Adds one publisher or source id to the locally stored block set, then runs the callback so the
 * caller can refresh what it shows.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Collections;
import java.util.HashSet;

public final class BlockPublisherListener implements DialogInterface.OnClickListener {
    public final String publisherId;
    public final Activity activity;
    public final MainAction callback;

    public BlockPublisherListener(Activity activity, String publisherId, MainAction callback) {

        this.activity = activity;

        this.publisherId = publisherId;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context context = activity;
        // The stored set is copied into a new HashSet before adding, since the set returned by
        // getStringSet should not be changed in place. Adding an id that is already present leaves
        // the set as it was.
        HashSet<String> ids = new HashSet<>(context.getSharedPreferences("publisher_blocks", Context.MODE_PRIVATE).getStringSet("ids", Collections.emptySet()));
        ids.add(publisherId);
        context.getSharedPreferences("publisher_blocks", Context.MODE_PRIVATE).edit().putStringSet("ids", ids).apply();
        callback.run();
    }
}
