// Stand-in for the transport runtime's upload target: where its waiting events are sent.
package app.request;

public final class FetchTarget {
    public final String url;

    public FetchTarget(String url) {
        this.url = url;
    }
}
