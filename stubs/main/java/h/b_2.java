// Stand-in for a component factory that hands back the value it was built with (kind 7).
package h;

import java.util.function.Function;

public final class b_2 implements Function<Object, Object> {
    public final int a;
    public final Object b;

    public b_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public Object apply(Object container) {
        return b;
    }
}
