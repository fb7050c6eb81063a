// Stand-in for the component runtime's graph key: an interface plus whether it is a collection.
package s0;

public final class h_2 {
    public final q_2 a;
    public final boolean b;

    public h_2(q_2 a, boolean b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof h_2 && ((h_2) o).a.equals(a) && ((h_2) o).b == b;
    }

    @Override
    public int hashCode() {
        return a.hashCode() * 31 + (b ? 1 : 0);
    }
}
