// Stand-in for the component runtime's dependency-cycle exception.
package s0;

public final class j_2 extends RuntimeException {
    public j_2(String message) {
        super(message);
    }
}
