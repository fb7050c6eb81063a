// Stand-in for the component factory that builds a library version from the Context it is given.
package j1;

import android.content.Context;

import java.util.function.Function;

public final class g_2 implements Function<Object, Object> {
    public final String a;
    public final d1.h_2 b;
    public final int c;

    public g_2(String a, d1.h_2 b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public Object apply(Object context) {
        return new l1.a_2(a, b.a((Context) context));
    }
}
