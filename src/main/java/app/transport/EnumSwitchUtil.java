/*
 * Helpers that throw NullPointerException, via throw null, on 0; otherwise decrementChecked(3)
 * returns 2.
 */
package app.transport;

public abstract class EnumSwitchUtil {
    public static final int[] VALUES = {1, 2, 3, 4, 5};

    public static int decrementChecked(int i) {
        if (i != 0) {
            return i - 1;
        }
        throw null;
    }

    public static boolean equalsOrThrow(int i, int i2) {
        if (i != 0) {
            return i == i2;
        }
        throw null;
    }
}
