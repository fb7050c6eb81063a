// Stand-in for a component factory that hands back the value it was built with (kind 7).
package app.components;

import java.util.function.Function;

public final class InstanceFactory implements Function<Object, Object> {
    public final int kind;
    public final Object value;

    public InstanceFactory(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object apply(Object container) {
        return value;
    }
}
