// Stand-in for the component runtime's dependency: an interface, how many (1 one, 2 a set), how injected (0 directly).
package app.components;

public final class Dependency {
    public final Qualified anInterface;
    public final int type;
    public final int injection;

    public Dependency(Qualified anInterface, int type, int injection) {
        this.anInterface = anInterface;
        this.type = type;
        this.injection = injection;
    }

    /** A required, directly injected dependency on the type. */
    public static Dependency required(Class<?> type) {
        return new Dependency(Qualified.unqualified(type), 1, 0);
    }
}
