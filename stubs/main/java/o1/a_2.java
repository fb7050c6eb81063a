// Stand-in for the injection library's Provider.
package o1;

public interface a_2 {
    Object get();
}
