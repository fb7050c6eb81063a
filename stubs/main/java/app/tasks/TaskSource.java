// Stand-in for the Play services tasks library's TaskCompletionSource: the producer side of a PendingTask.
package app.tasks;

public final class TaskSource {
    public final PendingTask task = new PendingTask();
}
