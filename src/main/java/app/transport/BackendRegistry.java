/*
 * Creates each Backend lazily and caches it by name. On a cache miss, getBackend asks the factory
 * provider for a factory and builds a BackendContext from the shared application context, both
 * clocks and the name. It then creates the backend and stores it. Unknown names return null and
 * are not cached.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final HashMap backends;
    public final BackendFactoryProvider factories;
    public final CreationContextFactory components;

    public BackendRegistry(Context context, CreationContextFactory components) {
        BackendFactoryProvider factoryProvider = new BackendFactoryProvider(context, 2);
        this.backends = new HashMap();
        this.factories = factoryProvider;
        this.components = components;
    }

    /**
     * Being synchronized lets two concurrent callers for one name share a single created backend.
     */
    public final synchronized Backend getBackend(String backendName) {
        if (this.backends.containsKey(backendName)) {
            return (Backend) this.backends.get(backendName);
        }
        CctBackendFactory cctBackendFactory = this.factories.get(backendName);
        if (cctBackendFactory == null) {
            return null;
        }
        CreationContextFactory contextFactory = this.components;
        BackendContext creationContext = new BackendContext(contextFactory.applicationContext, contextFactory.wallClock, contextFactory.monotonicClock, backendName);
        Backend backend = cctBackendFactory.create(creationContext);
        this.backends.put(backendName, backend);
        return backend;
    }
}
