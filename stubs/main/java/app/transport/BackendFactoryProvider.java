// Stand-in for the transport runtime's backend-factory lookup by backend name.
package app.transport;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

public final class BackendFactoryProvider {
    public final Context applicationContext;
    public final int kind;

    public BackendFactoryProvider(Context applicationContext, int kind) {
        this.applicationContext = applicationContext;
        this.kind = kind;
    }

    /** The one backend known here is "cct"; any other name has no factory. */
    public CctBackendFactory get(String name) {
        return "cct".equals(name) ? new CctBackendFactory() : null;
    }
}
