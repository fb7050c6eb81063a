/*
 * Lets window content draw behind the system bars instead of being inset.
 */
package app.ui;

import android.view.Window;

public abstract class EdgeToEdge {
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
