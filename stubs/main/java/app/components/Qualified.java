// Stand-in for the component runtime's qualified interface type.
package app.components;

public final class Qualified {
    public final Class<?> type;

    public Qualified(Class<?> type) {
        this.type = type;
    }

    public static Qualified unqualified(Class<?> type) {
        return new Qualified(type);
    }

    @Override
    public boolean equals(Object o) {
        // Equality here compares only the class, since this stub keeps no qualifier; the component
        // runtime's Qualified also compares the qualifier annotation.
        return o instanceof Qualified && ((Qualified) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
