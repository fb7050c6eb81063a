package app.transport;

import android.content.Context;

import c.g_2;
import d1.b_2;
import s.a_2;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final HashMap backends;
    public final b_2 factories;
    public final g_2 components;

    public BackendRegistry(Context context, g_2 components) {
        b_2 factoryProvider = new b_2(context, 2);
        this.backends = new HashMap();
        this.factories = factoryProvider;
        this.components = components;
    }

    /**
     * Synchronized so each name gets at most one backend, which is then cached. A null factory
     * result is not cached, so that name is looked up again on every call.
     */
    public final synchronized Backend getBackend(String backendName) {
        if (this.backends.containsKey(backendName)) {
            return (Backend) this.backends.get(backendName);
        }
        CctBackendFactory cctBackendFactory = this.factories.e(backendName);
        if (cctBackendFactory == null) {
            return null;
        }
        g_2 contextFactory = this.components;
        // Every backend gets the same component objects plus its own name.
        BackendContext creationContext = new BackendContext((Context) contextFactory.b, (a_2) contextFactory.c_3, (a_2) contextFactory.d_2, backendName);
        Backend backend = cctBackendFactory.create(creationContext);
        this.backends.put(backendName, backend);
        return backend;
    }
}
