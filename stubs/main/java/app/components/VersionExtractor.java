// Stand-in for the component runtime's version extractor: reads a version from the app's Context.
package app.components;

import android.content.Context;

public interface VersionExtractor {
    String extract(Context context);
}
