/*
 * Tests the upload branch of UiDispatchTask against a local backend server: a connected fetch
 * reaches the server and leaves the queue, while no network or a failed connection hands the
 * target to the controller's callback with the attempt count raised by one.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.fetch.FetchController;
import app.queue.TaskQueue;
import app.request.FetchTarget;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UiDispatchTaskTest {
    private final List<String> handedOn = new ArrayList<>();
    /**
     * The callback records each hand-on as url, attempt and flag in one line, so tests can compare
     * whole lines.
     */
    private final FetchController controller = new FetchController(RuntimeEnvironment.getApplication(), new TaskQueue(),
            (target, attempt, flag) -> handedOn.add(target.url + " " + attempt + " " + flag));
    private int done;
    private final backend.BackendServer server;

    public UiDispatchTaskTest() throws Exception {
        // Port 0 lets the server pick a free port; url() gives the base the tests append paths to.
        server = backend.BackendServer.start(0);
    }

    @After public void stopServer() {
        server.stop();
    }

    /** Runs the upload branch (kind 4) for url at attempt 2 with the network connected or not. */
    private FetchTarget upload(String url, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) controller.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        FetchTarget target = new FetchTarget(url);
        // The target is queued first so the tests can check whether the task removed it.
        controller.queue.put(target, System.currentTimeMillis());
        new UiDispatchTask(controller, target, 2, (Runnable) () -> done++, 4).run();
        // The completion callback must run exactly once in every case, online, offline or failed.
        assertEquals(1, done);
        return target;
    }

    @Test public void onlineUploadFetchesTheTarget() {
        FetchTarget target = upload(server.url() + "catalog.php?action=categories", true);
        assertEquals(List.of("GET /catalog.php?action=categories"), server.log);
        // A successful fetch removes the target from the queue and hands nothing on.
        assertFalse(controller.queue.containsKey(target));
        assertTrue(handedOn.isEmpty());
    }

    @Test public void offlineUploadHandsTheTargetOnWithTheNextAttempt() {
        FetchTarget target = upload(server.url() + "catalog.php?action=categories", false);
        assertTrue(server.log.isEmpty());
        assertEquals(List.of(target.url + " 3 false"), handedOn);
        // Offline, no request reaches the server and the target stays queued for the next attempt.
        assertTrue(controller.queue.containsKey(target));
    }

    @Test public void failedFetchHandsTheTargetOnWithTheNextAttempt() throws Exception {
        int port;
        // The socket is closed when the try ends, so nothing listens on that port and the
        // connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = closed.getLocalPort(); }
        upload("https://localhost:" + port + "/", true);
        assertEquals(List.of("https://localhost:" + port + "/ 3 false"), handedOn);
    }
}
