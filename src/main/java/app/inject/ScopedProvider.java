/*
 * Provider subtype that DoubleCheckProvider.of accepts and wraps for caching.
 */
package app.inject;

import javax.inject.Provider;

public interface ScopedProvider extends Provider<Object> {
}
