/*
 * Checks that DoubleCheckProvider.of calls its factory once and hands that same instance to every
 * later get.
 */
package app.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class DoubleCheckProviderTest {
    @Test public void getReturnsOneInstanceFromASingleFactoryCall() {
        AtomicInteger calls = new AtomicInteger();
        // The counter in the built text shows which factory call produced the instance.
        Provider<Object> provider = DoubleCheckProvider.of(() -> new StringBuilder("call " + calls.incrementAndGet()));
        Object first = provider.get();
        assertSame(first, provider.get());
        assertEquals("call 1", first.toString());
        assertEquals(1, calls.get());
    }
}
