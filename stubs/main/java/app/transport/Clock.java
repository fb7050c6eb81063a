// Stand-in for the transport runtime's clock; the app passes clocks along without reading them.
package app.transport;

public interface Clock {
}
