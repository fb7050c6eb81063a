package app.net;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public StatusException(Status status) {
        // Message is "a: b", with an empty text part when b is null.
        super(status.a + ": " + (status.b == null ? "" : status.b));
    }
    public StatusException(String message) {
        super(message);
    }
    public StatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
