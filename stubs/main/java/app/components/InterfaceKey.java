// Stand-in for the component runtime's graph key: an interface plus whether it is a collection.
package app.components;

public final class InterfaceKey {
    public final Qualified anInterface;
    public final boolean isSet;

    public InterfaceKey(Qualified anInterface, boolean isSet) {
        this.anInterface = anInterface;
        this.isSet = isSet;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InterfaceKey && ((InterfaceKey) o).anInterface.equals(anInterface) && ((InterfaceKey) o).isSet == isSet;
    }

    @Override
    public int hashCode() {
        return anInterface.hashCode() * 31 + (isSet ? 1 : 0);
    }
}
