// Stand-in for Firebase Cloud Messaging's token job: kind 0 gets the token into the source (making one if none), kind 1 deletes it.
package app.net;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

public final class MessagingRunnable implements Runnable {
    public final FirebaseMessaging messaging;
    public final TaskCompletionSource<String> source;
    public final int kind;

    public MessagingRunnable(FirebaseMessaging messaging, TaskCompletionSource<String> source, int kind) {
        this.messaging = messaging;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            String token;
            synchronized (messaging) {
                if (messaging.token == null) messaging.token = UUID.randomUUID().toString();
                token = messaging.token;
            }
            source.setResult(token);
        } else {
            messaging.token = null;
            source.setResult(null);
        }
    }
}
