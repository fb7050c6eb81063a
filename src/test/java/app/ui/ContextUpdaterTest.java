/*
 * Checks that ContextUpdater.apply updates next_request_ms on the row matching its transport
 * context and inserts a row when none matches.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.transport.Priority;
import app.transport.TransportContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextUpdaterTest {
    @Test public void applyUpdatesAnExistingRowAndInsertsAMissingOne() {
        // A null path gives an in-memory database, seeded with one cct row at priority 1 and time
        // 100.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE transport_contexts (backend_name TEXT, priority INTEGER, next_request_ms INTEGER)");
        db.execSQL("INSERT INTO transport_contexts VALUES ('cct', 1, 100)");

        new ContextUpdater(500, new TransportContext("cct", Priority.VERY_LOW)).apply(db);
        new ContextUpdater(700, new TransportContext("cct", Priority.HIGHEST)).apply(db);

        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT backend_name, priority, next_request_ms FROM transport_contexts ORDER BY priority", null)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getLong(2)).append(';');
        }
        db.close();
        // The first update finds the stored row and changes 100 to 500; the HIGHEST context
        // matches nothing, so a new row with priority 2 and 700 is added, ordered after it by the
        // query.
        assertEquals("cct 1 500;cct 2 700;", rows.toString());
    }
}
