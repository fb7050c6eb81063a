/*
 * Receives a parsed JSON response and may throw JSONException while reading fields.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(JSONObject response) throws JSONException;
}
