/*
 * Handles the confirm button of the AI consent dialog. When consent is required for sending, an
 * unchecked box keeps the dialog open and shows an error. Otherwise it marks consent received,
 * dismisses the dialog, and then either sends the pending question when required or reports
 * whether consent is now on.
 */
package app.ui;

import android.view.View;

import com.cydenor.books.AiActivity;

public final class ConsentClickListener implements View.OnClickListener {
    public final AiActivity activity;
    public final boolean consentRequired;
    public final boolean[] consentReceived;

    public ConsentClickListener(AiActivity activity, boolean required, boolean[] consentReceived) {
        this.activity = activity;
        this.consentRequired = required;
        this.consentReceived = consentReceived;
    }

    @Override
    public final void onClick(View view) {
        AiActivity aiActivity = this.activity;
        boolean required = this.consentRequired;
        if (required) {
            if (!aiActivity.consentCheckBox.isChecked()) {
                aiActivity.statusText.setText("Please agree to sending this chat to Google Gemini before using AI.");
                aiActivity.consentCheckBox.setError("Please agree before sending");
                return;
            }
        }
        // The flag is set before dismiss so that a dismiss listener reading it sees the
        // confirmation and keeps the checkbox state.
        this.consentReceived[0] = true;
        aiActivity.consentDialog.dismiss();
        if (required) {
            aiActivity.askQuestion();
            return;
        }
        aiActivity.statusText.setText(aiActivity.consentCheckBox.isChecked() ? "Consent enabled for this screen session. No question sent." : "Consent is off. No question sent.");
    }
}
