/*
 * Runs one of several jobs, chosen by kind, with each field reinterpreted per kind. Kinds 0, 1 and
 * 3 run a request job on the current thread, capture either its result or its exception, and post
 * a ResponseRunnable to the activity's UI thread with ResponseRunnable kind 0, 1 or 2. Kind 2
 * changes views, so it has to run on the UI thread; it puts a rendered PDF page bitmap into the
 * matching page views. Any other kind is a fetch step that queues work, checks connectivity and
 * then fetches or takes the offline path.
 */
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
  public final int kind;
  public final Object target;
  public final int position;
  public final Object argument;
  public final Object extra;

  /**
   * Always builds kind 2: position is the page index, argument the cache key and extra the bitmap.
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
        AccountActivity account = (AccountActivity) target;
        RequestJob job = (RequestJob) argument;
        AccountCallback callback = (AccountCallback) extra;
          JSONObject value;
          Exception failure;
          // The exception is captured rather than thrown, so the callback gets exactly one of
          // value or failure, and position is passed through unchanged.
          try {
            value = job.run();
            failure = null;
          } catch (Exception e) {
            value = null;
            failure = e;
          }
        account.runOnUiThread(new ResponseRunnable(account, position, failure, callback, value, 0));
        break;
      }
      case 1: {
        AiActivity ai = (AiActivity) target;
        JsonRequest job = (JsonRequest) argument;
        JsonCallback callback = (JsonCallback) extra;
          JSONObject value;
          Exception failure;
          try {
            value = job.run();
            failure = null;
          } catch (Exception e) {
            value = null;
            failure = e;
          }
        ai.runOnUiThread(new ResponseRunnable(ai, position, failure, callback, value, 1));
        break;
      }
      case 2: {
        ReaderActivity reader = (ReaderActivity) target;
        String key = (String) argument;
        Bitmap render = (Bitmap) extra;
        // Once the reader is destroyed, the render is dropped.
        if (!reader.destroyed)
          for (int i = 0; i < reader.pageList.getChildCount(); i++) {
            PdfPageView v = (PdfPageView) reader.pageList.getChildAt(i);
            // A view takes the render when it shows this page and either the key matches the
            // current width or it has no bitmap yet. An older-width render can therefore still
            // fill an empty page.
            if (v.pageIndex != position
                || (!ReaderActivity.cacheKey(position, reader.renderWidth()).equals(key)
                    && v.bitmap != null)) continue;
            boolean heightChanged = v.getLayoutParams().height != reader.estimatedPageHeight(position);
            // Fraction of the page scrolled above the top; for example, a top of -300 and a height
            // of 1200 give 0.25.
            float ratio = v.getHeight() > 0 ? -v.getTop() / (float) v.getHeight() : 0f;
            v.bitmap = render;
            v.cacheKey = key;
            if (heightChanged) {
              v.getLayoutParams().height = reader.estimatedPageHeight(position);
              v.requestLayout();
              // For the first child that is partly scrolled off, the same fraction of the new
              // height is kept. For example, 0.25 of 1600 scrolls it to -400, so the content under
              // the viewport does not jump.
              if (i == 0 && v.getTop() < 0)
                reader.pageList.setSelectionFromTop(
                    position, -Math.round(ratio * reader.estimatedPageHeight(position)));
            }
            v.invalidate();
          }
        break;
      }
      case 3: {
        SourceActivity source = (SourceActivity) target;
        JsonRequest job = (JsonRequest) argument;
        JsonCallback callback = (JsonCallback) extra;
          JSONObject value;
          Exception failure;
          try {
            value = job.run();
            failure = null;
          } catch (Exception e) {
            value = null;
            failure = e;
          }
        source.runOnUiThread(new ResponseRunnable(source, position, failure, callback, value, 2));
        break;
      }
      default: {
        FetchController controller = (FetchController) target;
        FetchTarget fetchTarget = (FetchTarget) argument;
        int attempt = position;
        Runnable done = (Runnable) extra;
        // Stays true unless there is no active network or it is not connected.
        boolean online = true;
        TaskQueue workQueue = controller.workQueue;
        try {
          // The queue step is posted before the connectivity check, whichever path follows.
          workQueue.post(new QueueStep(controller.queue, 1));
          NetworkInfo info =
              ((ConnectivityManager) controller.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                  .getActiveNetworkInfo();
          if (info == null || !info.isConnected()) online = false;
          if (online) {
            controller.fetch(fetchTarget, attempt);
          } else {
            workQueue.post(new OfflineStep(controller, fetchTarget, attempt));
          }
        } catch (OfflineException error) {
          // An OfflineException from fetch goes to the offline handler with the attempt count
          // increased by one.
          controller.offlineHandler.handleOffline(fetchTarget, attempt + 1, false);
        } finally {
          // Runs even when fetch throws an exception other than OfflineException, which then still
          // propagates.
          done.run();
        }
        break;
      }
    }
  }
}
