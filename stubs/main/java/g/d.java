// Stand-in for the transport runtime's event priority.
package g;

public enum d {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
