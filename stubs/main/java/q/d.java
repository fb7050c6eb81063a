// Stand-in for the transport runtime's database step: a function applied to the open database.
package q;

public interface d {
    Object apply(Object value);
}
