// Stand-in for the protobuf enum-with-number interface.
package y0;

public interface c_2 {
    int a();
}
