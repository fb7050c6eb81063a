/*
 * Tests BundleParcelable's parcel round trip and its ParseException messages for malformed
 * parcels, and BookApi.sortComponents on an acyclic component set, on a dependency cycle and on
 * two providers of one type.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import app.components.Component;
import app.components.Dependency;
import app.components.DependencyCycleException;
import app.components.InstanceFactory;
import app.components.Qualified;
import app.components.VersionExtractor;
import app.net.BundleParcelable;
import app.parcel.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookApiTest {
    /**
     * Writes the ints in order and rewinds to the start, so a reader sees them as the first
     * values.
     */
    private static Parcel written(int... ints) {
        Parcel parcel = Parcel.obtain();
        for (int i : ints) parcel.writeInt(i);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test public void bundleParcelableRoundTripsThroughItsCreator() {
        Bundle bundle = new Bundle();
        // A non-Latin title checks that text survives the write and read unchanged.
        bundle.putString("title", "نئی کتاب");
        bundle.putString("book_id", "101");
        Parcel parcel = Parcel.obtain();
        new BundleParcelable(bundle).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BundleParcelable read = BundleParcelable.CREATOR.createFromParcel(parcel);
        assertEquals("نئی کتاب", read.bundle.getString("title"));
        assertEquals("101", read.bundle.getString("book_id"));
        // The read must consume exactly what was written, leaving no trailing data.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test public void malformedParcelsRaiseTheParseException() {
        // The leading int is not accepted as an object header, and the message quotes it in hex.
        RuntimeException header = assertThrows(ParseException.class,
                () -> BundleParcelable.CREATOR.createFromParcel(written(0x00041234, 7)));
        assertTrue(header.getMessage(), header.getMessage().startsWith("Expected object header. Got 0x41234"));

        Parcel size = written(0x00080003, 1, 2);
        // The header is read first and its value passed to readInt, which wants a 4-byte field but
        // finds a declared size of 8.
        RuntimeException wrongSize = assertThrows(ParseException.class, () -> BookApi.readInt(size, size.readInt()));
        assertTrue(wrongSize.getMessage(), wrongSize.getMessage().startsWith("Expected size 4 got 8 (0x8)"));

        // An object of 8 bytes whose one field (header and 8 bytes) runs past the object's end.
        RuntimeException overread = assertThrows(ParseException.class,
                () -> BundleParcelable.CREATOR.createFromParcel(written(0x00084f45, 0x00080005, 0, 0)));
        // The message reports the object's end offset, 12, past which the field would read.
        assertTrue(overread.getMessage(), overread.getMessage().startsWith("Overread allowed size end=12"));
    }

    /**
     * Builds a component that provides one unqualified type and requires each class in needs; the
     * remaining constructor arguments are the same for every test component.
     */
    private static Component component(Class<?> provides, int kind, Class<?>... needs) {
        HashSet<Dependency> dependencies = new HashSet<>();
        for (Class<?> need : needs) dependencies.add(Dependency.required(need));
        return new Component(null, new HashSet<>(List.of(Qualified.unqualified(provides))), dependencies, 0, kind,
                new InstanceFactory(7, null), new HashSet<>());
    }

    @Test public void sortComponentsAcceptsAnAcyclicSetAndRejectsCyclesAndDoubleProviders() {
        // The extractor reads the package name from the context it is given.
        VersionExtractor version = context -> context.getPackageName();
        // Passes only if sortComponents throws nothing for this set.
        BookApi.sortComponents(new ArrayList<>(Arrays.asList(component(Context.class, 0),
                BookApi.buildContextVersionComponent("books", version), BookApi.buildLibraryVersionComponent("books", "1.0"))));

        // Context requires String and String requires Context, so neither can be ordered first.
        DependencyCycleException cycle = assertThrows(DependencyCycleException.class, () -> BookApi.sortComponents(new ArrayList<>(Arrays.asList(
                component(Context.class, 0, String.class), component(String.class, 0, Context.class),
                BookApi.buildContextVersionComponent("books", version)))));
        assertTrue(cycle.getMessage(), cycle.getMessage().startsWith("Dependency cycle detected: ["));

        // Two components providing Context are rejected with an IllegalArgumentException naming
        // the type.
        IllegalArgumentException twice = assertThrows(IllegalArgumentException.class, () -> BookApi.sortComponents(
                new ArrayList<>(Arrays.asList(component(Context.class, 0), component(Context.class, 0)))));
        assertEquals("Multiple components provide android.content.Context.", twice.getMessage());
    }
}
