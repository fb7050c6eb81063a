/*
 * Robolectric tests that start MainActivity through its full setup, let Host.settle run, and then
 * check the texts found under the window's decor view. One test runs with no backend started and
 * expects the seeded home rows. The other starts the test backend first and expects its titles to
 * replace the seeded ones. The server is stopped in a finally block, so a failed assertion still
 * releases it for later tests.
 */
package com.cydenor.books;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static List<String> startHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(activity);
        return Host.texts(activity.getWindow().getDecorView());
    }

    @Test public void homeRowsShowTheSeededBooksWithoutABackend() {
        List<String> texts = startHome();
        assertTrue(texts.contains("Study star!"));
        assertTrue(texts.contains("Dars e Nizami (Urdu)"));
        assertTrue(texts.contains("Seerat and History"));
        assertTrue(texts.contains("شرح مائۃ عامل"));
        assertTrue(texts.contains("الرحیق المختوم"));
    }

    @Test public void homeRefreshAppliesTheBackendsChanges() throws Exception {
        BackendServer server = Host.startBackend();
        try {
            List<String> texts = startHome();
            assertTrue(texts.contains("اردو قاعدہ"));
            assertTrue(texts.contains("نحو میر (جدید ایڈیشن)"));
            // This title is one of the seeded ones checked in the first test, so its absence shows
            // the backend's rows replaced the seeded rows instead of being added next to them.
            assertFalse(texts.contains("شرح مائۃ عامل"));
        } finally {
            server.stop();
        }
    }
}
