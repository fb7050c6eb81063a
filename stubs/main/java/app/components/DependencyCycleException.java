// Stand-in for the component runtime's dependency-cycle exception.
package app.components;

public final class DependencyCycleException extends RuntimeException {
    public DependencyCycleException(String message) {
        super(message);
    }
}
