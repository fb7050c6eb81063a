// Stand-in for the transport runtime's database step: a function applied to the open database.
package app.transport;

public interface DatabaseFunction {
    Object apply(Object value);
}
