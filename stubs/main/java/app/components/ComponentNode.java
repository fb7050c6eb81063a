// Stand-in for the component runtime's dependency-graph node.
package app.components;

import java.util.HashSet;
import java.util.Set;

public final class ComponentNode {
    public final Component component;
    /** The nodes this node needs. */
    public final Set<ComponentNode> dependencies = new HashSet<>();
    /** The nodes that need this node. */
    public final Set<ComponentNode> dependents = new HashSet<>();

    public ComponentNode(Component component) {
        this.component = component;
    }
}
