// Stand-in for the component runtime's argument check: a null value fails with the given message.
package app.components;

public final class Preconditions {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }
}
