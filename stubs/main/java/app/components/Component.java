// Stand-in for the component runtime's component description: what it provides, needs and publishes.
package app.components;

import java.util.Set;
import java.util.function.Function;

public final class Component {
    public final String name;
    /** The interfaces the component provides. */
    public final Set<Qualified> providedInterfaces;
    /** The dependencies it needs. */
    public final Set<Dependency> dependencies;
    public final int instantiation;
    /** 0 for a single-value component; callers key other kinds as collections. */
    public final int type;
    /** Builds the provided value from its container. */
    public final Function<Object, Object> factory;
    /** The event types it publishes. */
    public final Set<Class<?>> publishedEvents;

    public Component(String name, Set<Qualified> providedInterfaces, Set<Dependency> dependencies, int instantiation, int type, Function<Object, Object> factory, Set<Class<?>> publishedEvents) {
        this.name = name;
        this.providedInterfaces = providedInterfaces;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}
