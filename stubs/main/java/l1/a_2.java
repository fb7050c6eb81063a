// Stand-in for the component runtime's library version: a name and its version.
package l1;

public final class a_2 {
    public final String a;
    public final String b;

    public a_2(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
