// Stand-in for the component factory that builds a library version from the Context it is given.
package app.components;

import android.content.Context;

import java.util.function.Function;

public final class LibraryVersionFactory implements Function<Object, Object> {
    public final String libraryName;
    public final VersionExtractor extractor;
    public final int kind;

    public LibraryVersionFactory(String libraryName, VersionExtractor extractor, int kind) {
        this.libraryName = libraryName;
        this.extractor = extractor;
        this.kind = kind;
    }

    @Override
    public Object apply(Object context) {
        return new LibraryVersion(libraryName, extractor.extract((Context) context));
    }
}
