/*
 * Produces a JSON result and may fail with an I/O or JSON error.
 */
package app.ui;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonRequest {
    JSONObject run() throws IOException, JSONException;
}
