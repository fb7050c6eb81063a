// Stand-in for the transport runtime's clock; the app passes clocks along without reading them.
package s;

public interface a_2 {
}
