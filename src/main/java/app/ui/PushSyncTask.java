/*
 * Runs one of two push-notification jobs on a worker thread. Mode 0 handles opting out: while the
 * "opted" flag is false, it unregisters from the server with the stored "root" value, runs the
 * messaging job in mode 1 on its own executor and waits for it, then records the outcome. The
 * other mode handles opting in: it runs the messaging job in mode 0 on the messaging executor,
 * waits for its String result and passes it to PushSubscriptions.register. Failures are swallowed
 * and reported through the status text shown to the user.
 */
package app.ui;

import android.content.Context;

import app.net.MessagingRunnable;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PushSyncTask implements Runnable {
    /**
     * 0 runs the opt-out job; any other value runs the opt-in job.
     */
    public final int mode;
    public final Context context;
    public PushSyncTask(Context c, int mode) { this.mode = mode; context = c; }
    @Override public final void run() {
        switch(mode) {
            case 0: {
                Context context = this.context;
                // The job does nothing if the user has opted in again by the time it runs.
                if (!PushSubscriptions.prefs(context).getBoolean("opted", false)) {
                    boolean removed = false;
                    try {
                        PushSubscriptions.unregister(context, context.getApplicationContext().getSharedPreferences("push", Context.MODE_PRIVATE).getString("root", ""));
                        // removed stays false if unregistering throws, and that later marks the
                        // server removal as pending.
                        removed = true;
                    } catch (Exception ignored) {}
                    // drop the messaging token, if there is one, and wait for it
                    try {
                        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        Task<String> pending;
                        if (messaging.getCurrentToken() == null) {
                            pending = Tasks.forResult(null);
                        } else {
                            TaskCompletionSource<String> source = new TaskCompletionSource<>();
                            ExecutorService io = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io"));
                            io.execute(new MessagingRunnable(messaging, source, 1));
                            // Its thread ends once the token is dropped.
                            io.shutdown();
                            pending = source.getTask();
                        }
                        // A failure or timeout in this wait is ignored; the local opt-out is still
                        // recorded below.
                        Tasks.await(pending, 25L, TimeUnit.SECONDS);
                    } catch (Exception ignored) {}
                    // Checked again because the user may have opted back in during the waits
                    // above.
                    if (!context.getApplicationContext().getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("opted", false)) {
                        // pending_remove is true only when the server call failed, so the removal
                        // can be retried later.
                        context.getApplicationContext().getSharedPreferences("push", Context.MODE_PRIVATE).edit().putBoolean("pending_remove", !removed).apply();
                        PushSubscriptions.setStatus(context, removed ? "Android book notifications are off." : "Stopped in the app. Server removal will retry when the app reconnects.");
                    }
                }
                break;
            }
            default: {
                Context context = this.context;
                // Registration runs only while the opted flag is set.
                if (PushSubscriptions.prefs(context).getBoolean("opted", false)) {
                    try {
                        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        TaskCompletionSource<String> source = new TaskCompletionSource<>();
                        messaging.networkIoExecutor.execute(new MessagingRunnable(messaging, source, 0));
                        // Any exception, including a failed or timed-out wait, falls to
                        // the catch and sets the "Not connected yet" status.
                        PushSubscriptions.register(context, Tasks.await(source.getTask(), 35L, TimeUnit.SECONDS));
                    }
                    catch (Exception ignored) { PushSubscriptions.setStatus(context, "Not connected yet. Check internet, Google Play services and Firebase configuration, then tap Refresh connection."); }
                }
                break;
            }
        }
    }
}
