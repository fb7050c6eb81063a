// Stand-in for the push message's notification part; the app only declares a field of this type.
package a;

public final class b_2 {
}
