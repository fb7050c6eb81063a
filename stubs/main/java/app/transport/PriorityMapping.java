// Stand-in for the transport runtime's priority mapping: the int a priority is stored under.
package app.transport;

public final class PriorityMapping {
    public static int toInt(Priority priority) {
        return priority.ordinal();
    }
}
