// Stand-in for the component runtime's version extractor: reads a version from the app's Context.
package d1;

import android.content.Context;

public interface h_2 {
    String a(Context context);
}
