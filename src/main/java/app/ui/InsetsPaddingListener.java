/*
 * Pads the view it is attached to by the current window insets, so content is not drawn under the
 * system bars. Only mode 1 also accounts for the on-screen keyboard; every other mode applies the
 * system-bar insets alone.
 */
package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public InsetsPaddingListener(int mode) {
        this.mode = mode;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsetsCompat) {
        switch (mode) {
            case 0: {
                Insets systemBars = windowInsetsCompat.getInsets(WindowInsets.Type.systemBars());
                // setPadding replaces all four paddings on each inset change, so any padding set
                // earlier on the view is overwritten.
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return windowInsetsCompat;
            }
            case 1: {
                Insets systemBars = windowInsetsCompat.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = windowInsetsCompat.getInsets(WindowInsets.Type.ime());
                // The bottom takes whichever inset is taller. With a 48 px navigation bar and an
                // 800 px keyboard the padding is 800; once the keyboard hides and its inset is 0,
                // it falls back to 48.
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, keyboard.bottom));
                return windowInsetsCompat;
            }
            case 2: {
                Insets systemBars = windowInsetsCompat.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return windowInsetsCompat;
            }
            case 3: {
                Insets systemBars = windowInsetsCompat.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return windowInsetsCompat;
            }
            default: {
                Insets systemBars = windowInsetsCompat.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return windowInsetsCompat;
            }
        }
    }
}
