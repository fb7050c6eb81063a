/*
 * Callback that receives a JSON response and may throw JSONException while reading it.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public interface AccountCallback{void accept(JSONObject response)throws JSONException;}
