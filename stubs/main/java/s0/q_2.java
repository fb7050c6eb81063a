// Stand-in for the component runtime's qualified interface type.
package s0;

public final class q_2 {
    public final Class<?> b;

    public q_2(Class<?> b) {
        this.b = b;
    }

    public static q_2 a(Class<?> type) {
        return new q_2(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof q_2 && ((q_2) o).b.equals(b);
    }

    @Override
    public int hashCode() {
        return b.hashCode();
    }

    @Override
    public String toString() {
        return b.getName();
    }
}
