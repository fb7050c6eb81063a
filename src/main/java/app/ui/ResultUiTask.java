/*
 * Runs UI updates on the main thread, and its fields mean different things for each kind. Kind 0
 * delivers a loaded cover to the image views still waiting on that key. Any other kind finishes a
 * report dialog, either re-enabling it after an error or replacing it with a confirmation.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

// Single combined Runnable task carrying an integer kind discriminator.
public final class ResultUiTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Serializable text;
  public final Object holder;
  public final Object result;

  public ResultUiTask(Object target, Serializable text, Object holder, Object result, int kind) {
    this.kind = kind;
    this.target = target;
    this.text = text;
    this.holder = holder;
    this.result = result;
  }

  @Override
  public void run() {
    int kind = this.kind;
    switch (kind) {
      case 0:
        CoverLoader loader0 = (CoverLoader) target;
        String key = (String) text;
        CoverRequest target0 = (CoverRequest) holder;
        Bitmap bitmap0 = (Bitmap) result;
        // The pending map is shared with the loader. Only the request still registered for the key
        // delivers, so an older request replaced by a newer one for the same key does nothing.
        synchronized (loader0.pending) {
          if (loader0.pending.get(key) == target0) {
            loader0.pending.remove(key);
            for (WeakReference<ImageView> reference : target0.waiters) {
              ImageView target1 = reference.get();
              // Skips views that have been collected and views recycled to show another key, whose
              // tag no longer matches.
              if (target1 == null || !key.equals(target1.getTag())) continue;
              // Cancels any running fade and resets both alphas so the image shows fully opaque.
              target1.animate().cancel();
              target1.setAlpha(1f);
              target1.setImageAlpha(255);
              if (bitmap0 != null) target1.setImageBitmap(bitmap0);
              else target1.setImageDrawable(new CoverPlaceholderDrawable());
            }
          }
        }
        break;
      default:
        Activity activity1 = (Activity) target;
        Exception error1 = (Exception) text;
        AlertDialog dialog1 = (AlertDialog) holder;
        JSONObject response1 = (JSONObject) result;
        // A finishing or destroyed activity gets no dialog or toast.
        if (!activity1.isFinishing() && !activity1.isDestroyed()) {
          // On failure the buttons and cancel are re-enabled so the user can retry. On success the
          // dialog is dismissed and a new one shows the reference and message from the response.
          if (error1 != null) {
            dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            dialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            dialog1.setCancelable(true);
            Toast.makeText(activity1, error1.getMessage(), Toast.LENGTH_LONG).show();
            return;
          }
          dialog1.dismiss();
          new AlertDialog.Builder(activity1)
              .setTitle("Report received · " + response1.optString("reference"))
              .setMessage(response1.optString("message"))
              .setPositiveButton("Done", null)
              .show();
        }
        break;
    }
  }
}
