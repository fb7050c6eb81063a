// Stand-in for the transport runtime's backend-factory lookup by backend name.
package d1;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

public final class b_2 {
    public final Context a;
    public final int b;

    public b_2(Context a, int b) {
        this.a = a;
        this.b = b;
    }

    /** The one backend known here is "cct"; any other name has no factory. */
    public CctBackendFactory e(String name) {
        return "cct".equals(name) ? new CctBackendFactory() : null;
    }
}
