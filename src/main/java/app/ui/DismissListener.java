/*
 * When the consent dialog closes without consent being confirmed, puts the checkbox back to the
 * state captured when the listener was built.
 */
package app.ui;

import android.content.DialogInterface;

import com.cydenor.books.AiActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final AiActivity activity;
    public final boolean consentChecked;
    /**
     * This is a single-element flag read only at dismiss time, so a value set after construction
     * is seen; ConsentClickListener sets such a flag to true before dismissing.
     */
    public final boolean[] consentReceived;

    public DismissListener(AiActivity activity, boolean checked, boolean[] consentReceived) {
        this.activity = activity;
        this.consentReceived = consentReceived;
        this.consentChecked = checked;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (!this.consentReceived[0]) {
            this.activity.consentCheckBox.setChecked(this.consentChecked);
        }
    }
}
