// Stand-in for the transport runtime's offline step: hands the target on for its next attempt.
package app.fetch;

import app.request.FetchTarget;

public final class OfflineStep implements Runnable {
    public final FetchController controller;
    public final FetchTarget target;
    public final int attempt;

    public OfflineStep(FetchController controller, FetchTarget target, int attempt) {
        this.controller = controller;
        this.target = target;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        controller.offlineHandler.handleOffline(target, attempt + 1, false);
    }
}
