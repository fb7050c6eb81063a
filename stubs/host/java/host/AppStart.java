// The start: Robolectric hosts the phone app. Starts the backend stand-in, points the app's
// backend setting at it, launches MainActivity, lets its background loads finish, prints the
// texts on screen and saves target/start.png. Run with the README's start command.
package host;

import backend.BackendServer;

import com.cydenor.books.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        BackendServer server = Host.startBackend();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(activity);
        System.out.println("=== Screen (backend " + server.url() + ") ===");
        for (String text : Host.texts(activity.getWindow().getDecorView())) System.out.println(text);
        Host.screenshot(activity, "target/start.png");
        System.out.println("=== Screenshot: target/start.png ===");
        server.stop();
    }
}
