// Stand-in for the transport runtime's clean-up step: drops queue entries older than the given number of days.
package app.fetch;

import app.request.FetchTarget;

import java.util.Map;

public final class QueueStep implements Runnable {
    public final Map<FetchTarget, Long> queue;
    public final int days;

    public QueueStep(Map<FetchTarget, Long> queue, int days) {
        this.queue = queue;
        this.days = days;
    }

    @Override
    public void run() {
        long oldest = System.currentTimeMillis() - days * 86_400_000L;
        queue.values().removeIf(queued -> queued < oldest);
    }
}
