// Stand-in for the component runtime's dependency-graph node.
package s0;

import java.util.HashSet;
import java.util.Set;

public final class g_2 {
    public final b_2 a;
    /** The nodes this node needs. */
    public final Set<g_2> b = new HashSet<>();
    /** The nodes that need this node. */
    public final Set<g_2> c = new HashSet<>();

    public g_2(b_2 a) {
        this.a = a;
    }
}
