// Stand-in for the transport runtime's transport context: backend name and priority.
package j;

public final class j_2 {
    public final String a;
    public final g.d c;

    public j_2(String a, g.d c) {
        this.a = a;
        this.c = c;
    }
}
