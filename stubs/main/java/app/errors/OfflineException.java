// Stand-in for the transport runtime's exception for a send that could not reach its backend.
package app.errors;

public final class OfflineException extends Exception {
    public OfflineException(Throwable cause) {
        super(cause);
    }
}
