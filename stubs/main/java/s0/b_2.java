// Stand-in for the component runtime's component description: what it provides, needs and publishes.
package s0;

import java.util.Set;
import java.util.function.Function;

public final class b_2 {
    public final String a;
    /** The interfaces the component provides. */
    public final Set<q_2> b;
    /** The dependencies it needs. */
    public final Set<i_2> c;
    public final int d;
    /** 0 for a single-value component; callers key other kinds as collections. */
    public final int e;
    /** Builds the provided value from its container. */
    public final Function<Object, Object> f;
    /** The event types it publishes. */
    public final Set<Class<?>> g;

    public b_2(String a, Set<q_2> b, Set<i_2> c, int d, int e, Function<Object, Object> f, Set<Class<?>> g) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
    }
}
