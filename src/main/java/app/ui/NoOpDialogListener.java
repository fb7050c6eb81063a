package app.ui;

import android.content.DialogInterface;

/** Dialog button that does nothing. */
public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    /**
     * The button's default behavior still dismisses the dialog. This listener adds no further
     * action.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {}
}
