/*
 * Wraps a ScopedProvider and caches the first result its get returns, using double-checked locking
 * over the volatile instance field. After that, calls to get return the cached value without
 * taking the lock.
 */
package app.inject;

import javax.inject.Provider;

public final class DoubleCheckProvider implements Provider<Object> {
    /**
     * A distinct sentinel object marks "not computed yet", so a null result can still be cached.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Object instance;
    public volatile ScopedProvider factory;

    public static Provider<Object> of(ScopedProvider factory) {
        if ((Object) factory instanceof DoubleCheckProvider) {
            return factory;
        }
        DoubleCheckProvider doubleCheckProvider = new DoubleCheckProvider();
        doubleCheckProvider.instance = UNINITIALIZED;
        doubleCheckProvider.factory = factory;
        return doubleCheckProvider;
    }

    @Override
    public final Object get() {
        Object current = this.instance;
        Object result = UNINITIALIZED;
        if (current == result) {
            synchronized (this) {
                result = this.instance;
                // The value is read again under the lock because another thread may have filled it
                // since the unlocked read.
                if (result == current) {
                    result = this.factory.get();
                    Object latest = this.instance;
                    // A recursive get from inside the factory may set instance first; that is
                    // tolerated only if it returned this same result.
                    if (latest != current && latest != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + latest + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    this.instance = result;
                    // Releasing the factory is safe because instance is no longer the sentinel, so
                    // get never reaches the factory again.
                    this.factory = null;
                }
            }
            return result;
        }
        return current;
    }
}
