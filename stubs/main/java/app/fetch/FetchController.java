// Stand-in for the transport runtime's uploader: sends a target's waiting events and hands offline targets on for a later attempt.
package app.fetch;

import android.content.Context;

import app.errors.OfflineException;
import app.queue.TaskQueue;
import app.request.FetchTarget;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public final class FetchController {
    public interface OfflineHandler {
        void handleOffline(FetchTarget target, int attempt, boolean flag);
    }

    public final Context context;
    public final TaskQueue workQueue;
    /** The targets with events waiting, and when each was queued (ms). */
    public final ConcurrentHashMap<FetchTarget, Long> queue = new ConcurrentHashMap<>();
    public final OfflineHandler offlineHandler;

    public FetchController(Context context, TaskQueue workQueue, OfflineHandler offlineHandler) {
        this.context = context;
        this.workQueue = workQueue;
        this.offlineHandler = offlineHandler;
    }

    /** Sends to the target's url; a 2xx answer takes the target off the queue. */
    public void fetch(FetchTarget target, int attempt) throws OfflineException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target.url).openConnection();
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status / 100 == 2) queue.remove(target);
        } catch (IOException e) {
            throw new OfflineException(e);
        }
    }
}
