package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.errors.OfflineException;
import app.fetch.FetchController;
import app.fetch.OfflineStep;
import app.fetch.QueueStep;
import app.queue.TaskQueue;
import app.request.FetchTarget;

import com.cydenor.books.AccountActivity;
import com.cydenor.books.AiActivity;
import com.cydenor.books.ReaderActivity;
import com.cydenor.books.SourceActivity;

import org.json.JSONObject;

// Single combined Runnable task carrying an integer kind discriminator.
public final class UiDispatchTask implements Runnable {
  /**
   * kind 0, 1 and 3 run a request job for an activity. kind 2 delivers a rendered page bitmap. Any
   * other value starts a fetch.
   */
  public final int kind;
  public final Object target;
  public final int position;
  public final Object argument;
  public final Object extra;

  /**
   * Always kind 2: page index, cache key and rendered bitmap.
   */
  public UiDispatchTask(ReaderActivity target, int index, String key, Bitmap bitmap) {
    this.kind = 2;
    this.target = target;
    this.position = index;
    this.argument = key;
    this.extra = bitmap;
  }

  public UiDispatchTask(Object target, Object argument, int position, Object extra, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
    this.position = position;
    this.extra = extra;
  }

  @Override
  public void run() {
    int kind = this.kind;
    switch (kind) {
      case 0: {
        AccountActivity activity0 = (AccountActivity) target;
        RequestJob action0 = (RequestJob) argument;
        int index0 = position;
        JsonCallback2 cb0 = (JsonCallback2) extra;
          JSONObject value;
          Exception failure;
          // The job runs on the current thread. Any Exception is handed to the UI thread with a
          // null response instead of being thrown.
          try {
            value = action0.run();
            failure = null;
          } catch (Exception e) {
            value = null;
            failure = e;
          }
          Exception result = failure;
          JSONObject response = value;
        activity0.runOnUiThread(new ResponseRunnable(activity0, index0, result, cb0, response, 0));
        break;
      }
      case 1: {
        AiActivity activity1 = (AiActivity) target;
        JsonRequest job = (JsonRequest) argument;
        int index1 = position;
        JsonCallback action1 = (JsonCallback) extra;
          JSONObject value;
          Exception failure;
          try {
            value = job.run();
            failure = null;
          } catch (Exception e) {
            value = null;
            failure = e;
          }
          Exception result = failure;
          JSONObject response = value;
        activity1.runOnUiThread(new ResponseRunnable(activity1, index1, result, action1, response, 1));
        break;
      }
      case 2: {
        ReaderActivity activity2 = (ReaderActivity) target;
        int position2 = position;
        String key2 = (String) argument;
        Bitmap render = (Bitmap) extra;
        // Views of a destroyed reader are left alone.
        if (!activity2.destroyed)
          for (int i = 0; i < activity2.pageList.getChildCount(); i++) {
            PdfPageView v = (PdfPageView) activity2.pageList.getChildAt(i);
            // Only the view showing this page is updated. A render for an outdated width only
            // fills a view that has no bitmap yet, and never replaces a current one.
            if (v.pageIndex != position2
                || (!ReaderActivity.cacheKey(position2, activity2.renderWidth()).equals(key2)
                    && v.bitmap != null)) continue;
            boolean height = v.getLayoutParams().height != activity2.estimatedPageHeight(position2);
            // Taken before the resize. For example, top -300 and height 1200 give 0.25; at a new
            // height of 1600 the page is restored to offset -400.
            float ratio = v.getHeight() > 0 ? -v.getTop() / (float) v.getHeight() : 0f;
            v.bitmap = render;
            v.cacheKey = key2;
            if (height) {
              v.getLayoutParams().height = activity2.estimatedPageHeight(position2);
              v.requestLayout();
              // Only a first row partly scrolled off is re-anchored, so the visible content does
              // not jump when its height changes.
              if (i == 0 && v.getTop() < 0)
                activity2.pageList.setSelectionFromTop(
                    position2, -Math.round(ratio * activity2.estimatedPageHeight(position2)));
            }
            v.invalidate();
          }
        break;
      }
      case 3: {
        SourceActivity activity3 = (SourceActivity) target;
        JsonRequest action2 = (JsonRequest) argument;
        int index3 = position;
        JsonCallback callback3 = (JsonCallback) extra;
          JSONObject value;
          Exception failure;
          try {
            value = action2.run();
            failure = null;
          } catch (Exception e) {
            value = null;
            failure = e;
          }
          Exception result = failure;
          JSONObject response = value;
        activity3.runOnUiThread(new ResponseRunnable(activity3, index3, result, callback3, response, 2));
        break;
      }
      default: {
        FetchController activity = (FetchController) target;
        FetchTarget output = (FetchTarget) argument;
        int attempt = position;
        Runnable done4 = (Runnable) extra;
        boolean online = true;
        TaskQueue workQueue = activity.workQueue;
        try {
          // Posted before the connectivity check, so it runs online or offline.
          workQueue.post(new QueueStep(activity.queue, 1));
          NetworkInfo info =
              ((ConnectivityManager) activity.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                  .getActiveNetworkInfo();
          // No active network, or one that is not connected, counts as offline.
          if (info == null || !info.isConnected()) online = false;
          if (online) {
            activity.fetch(output, attempt);
          } else {
            workQueue.post(new OfflineStep(activity, output, attempt));
          }
        } catch (OfflineException error) {
          // A fetch that reports offline is handed on with the attempt count increased by one.
          activity.offlineHandler.handleOffline(output, attempt + 1, false);
        } finally {
          // done always runs, even when another exception propagates.
          done4.run();
        }
        break;
      }
    }
  }
}
