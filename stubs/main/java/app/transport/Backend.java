// Stand-in for the transport runtime's backend: a backend bound to the context it was created with.
package app.transport;

public final class Backend {
    public final BackendContext context;

    public Backend(BackendContext context) {
        this.context = context;
    }
}
