/*
 * Serves two unrelated roles through the same two fields. As apply, it upserts next_request_ms for
 * one transport_contexts row, keyed by values taken from the TransportContext. As a JSON request, it
 * asks a SourceActivity for a book, and the long field then carries the book id.
 */
package app.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.transport.DatabaseFunction;
import app.transport.Priority;
import app.transport.PriorityMapping;
import app.transport.TransportContext;

import com.cydenor.books.SourceActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class ContextUpdater implements JsonRequest, DatabaseFunction {
    public final long nextRequestMs;
    public final Object source;

    public ContextUpdater(long nextRequestMs, TransportContext transportContext) {
        this.nextRequestMs = nextRequestMs;
        this.source = transportContext;
    }

    @Override
    public Object apply(Object obj) {
        // The step tries an update first and inserts a row with the key columns only when no row
        // matched, giving insert-or-update without a conflict clause.
        String[] args = new String[2];
        TransportContext transportContext = (TransportContext) this.source;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        ContentValues contentValues = new ContentValues();
        contentValues.put("next_request_ms", Long.valueOf(this.nextRequestMs));
        String backendName = args[0] = transportContext.backendName;
        Priority priority = transportContext.priority;
        // Priority is stored as the int from PriorityMapping.toInt, both in the where argument and in the
        // inserted row, so both paths key the same way.
        args[1] = String.valueOf(PriorityMapping.toInt(priority));
        if (database.update("transport_contexts", contentValues, "backend_name = ? and priority = ?", args) < 1) {
            contentValues.put("backend_name", backendName);
            contentValues.put("priority", Integer.valueOf(PriorityMapping.toInt(priority)));
            database.insert("transport_contexts", null, contentValues);
        }
        return null;
    }

    @Override
    public JSONObject run() throws IOException {
        SourceActivity sourceActivity = (SourceActivity) this.source;
        // Here nextRequestMs holds the book id from the second constructor; for example, 42 gives
        // "&id=42".
        return sourceActivity.requestSource("book", "&id=" + this.nextRequestMs);
    }

    public ContextUpdater(SourceActivity sourceActivity, long bookId) {
        this.source = sourceActivity;
        this.nextRequestMs = bookId;
    }
}
