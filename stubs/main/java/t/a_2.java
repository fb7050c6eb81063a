// Stand-in for the transport runtime's priority mapping: the int a priority is stored under.
package t;

public final class a_2 {
    public static int a(g.d priority) {
        return priority.ordinal();
    }
}
