// Stand-in for the transport runtime's creation-context factory: the Context and the two clocks every backend gets.
package c;

import android.content.Context;

public final class g_2 {
    public final Context b;
    /** Wall-clock time. */
    public final s.a_2 c_3;
    /** Monotonic time. */
    public final s.a_2 d_2;

    public g_2(Context b, s.a_2 c_3, s.a_2 d_2) {
        this.b = b;
        this.c_3 = c_3;
        this.d_2 = d_2;
    }
}
