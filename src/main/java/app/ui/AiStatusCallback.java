/*
 * Fetches AI status from the backend and applies it. run performs the "status" API call, and
 * onResponse stores the configured flag, sets the status message and enables the send button only
 * when the flag is true.
 */
package app.ui;

import com.cydenor.books.AiActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class AiStatusCallback implements JsonRequest, JsonCallback {
    public final AiActivity activity;

    public AiStatusCallback(AiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // optBoolean yields false when the key is absent, so a reply without "configured" disables
        // AI.
        boolean optBoolean = response.optBoolean("configured");
        AiActivity aiActivity = this.activity;
        aiActivity.aiAvailable = optBoolean;
        aiActivity.statusText.setText(optBoolean ? "AI enabled \u00b7 availability and quota checked on send." : "AI is not configured/enabled by the owner yet. Normal book search still works.");
        aiActivity.sendButton.setEnabled(aiActivity.aiAvailable);
    }

    @Override
    public JSONObject run() throws IOException {
        return this.activity.callApi("status", null);
    }
}
