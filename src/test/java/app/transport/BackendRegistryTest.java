/*
 * Checks that BackendRegistry builds a Backend for a known name once, giving it the application
 * context and both clocks from the creation context factory, and returns null for an unknown name.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendRegistryTest {
    @Test public void getBackendCreatesOncePerNameAndCachesNoUnknownName() {
        Context context = RuntimeEnvironment.getApplication();
        // Two distinct anonymous clocks, so the assertions can tell which one landed in each
        // field.
        Clock wall = new Clock() {};
        Clock monotonic = new Clock() {};
        BackendRegistry registry = new BackendRegistry(context, new CreationContextFactory(context, wall, monotonic));

        Backend backend = registry.getBackend("cct");
        assertSame(backend, registry.getBackend("cct"));
        assertEquals("cct", backend.context.backendName);
        assertSame(context, backend.context.applicationContext);
        assertSame(wall, backend.context.wallClock);
        assertSame(monotonic, backend.context.monotonicClock);

        // An unknown name yields null and leaves no map entry, so only the cct backend is cached.
        assertNull(registry.getBackend("unknown"));
        assertFalse(registry.backends.containsKey("unknown"));
        assertEquals(1, registry.backends.size());
    }
}
