// Stand-in for the component runtime's dependency: an interface, how many (1 one, 2 a set), how injected (0 directly).
package s0;

public final class i_2 {
    public final q_2 a;
    public final int b;
    public final int c;

    public i_2(q_2 a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /** A required, directly injected dependency on the type. */
    public static i_2 a(Class<?> type) {
        return new i_2(q_2.a(type), 1, 0);
    }
}
