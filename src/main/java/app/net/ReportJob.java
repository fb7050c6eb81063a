/*
 * Sends one report on a background thread and hands the outcome to ResultUiTask on the UI thread:
 * the error, if sending failed, or the server's response. Callers pass kind 1, the ResultUiTask
 * kind that shows a report outcome.
 */
package app.net;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;

import app.ui.ReportHelper;
import app.ui.ResultUiTask;

public final class ReportJob implements Runnable {
    public final int kind;
    public final Activity activity;
    public final JSONObject body;
    public final AlertDialog dialog;

    public ReportJob(Activity activity, JSONObject body, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.body = body;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        JSONObject response = null;
        Exception error = null;
        try {
            response = ReportHelper.sendReport(activity, body);
        } catch (Exception e) {
            error = e;
        }
        activity.runOnUiThread(new ResultUiTask(activity, error, dialog, response, kind));
    }
}
