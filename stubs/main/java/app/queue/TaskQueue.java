// Stand-in for the transport runtime's synchronization guard: runs each posted step at once, one at a time.
package app.queue;

public final class TaskQueue {
    public synchronized void post(Runnable step) {
        step.run();
    }
}
