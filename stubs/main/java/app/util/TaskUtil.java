// Stand-in for the Play services tasks library's Tasks helpers: an already-completed task and a bounded wait for a result.
package app.util;

import app.tasks.PendingTask;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TaskUtil {
    public static PendingTask completed(Object value) {
        PendingTask task = new PendingTask();
        task.complete(value);
        return task;
    }

    public static Object awaitResult(PendingTask task, long seconds) throws InterruptedException, TimeoutException {
        if (!task.done.await(seconds, TimeUnit.SECONDS)) throw new TimeoutException("Timed out waiting for Task");
        return task.result;
    }
}
