// Stand-in for the transport runtime's CCT backend factory.
package com.google.android.datatransport.cct;

import app.transport.Backend;
import app.transport.BackendContext;

public final class CctBackendFactory {
    public Backend create(BackendContext context) {
        return new Backend(context);
    }
}
