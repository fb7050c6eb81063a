// Stand-in for the transport runtime's creation-context factory: the Context and the two clocks every backend gets.
package app.transport;

import android.content.Context;

public final class CreationContextFactory {
    public final Context applicationContext;
    /** Wall-clock time. */
    public final Clock wallClock;
    /** Monotonic time. */
    public final Clock monotonicClock;

    public CreationContextFactory(Context applicationContext, Clock wallClock, Clock monotonicClock) {
        this.applicationContext = applicationContext;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
