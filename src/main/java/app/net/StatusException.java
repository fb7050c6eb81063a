package app.net;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public StatusException(Status status) {
        // Message is "code: message", with an empty text part when there is no message.
        super(status.getStatusCode() + ": " + (status.getStatusMessage() == null ? "" : status.getStatusMessage()));
    }
    public StatusException(String message) {
        super(message);
    }
    public StatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
