package app.inject;

/**
 * Marks providers whose result of() caches as a single shared instance.
 */
public interface ScopedProvider extends o1.a_2 {
}
