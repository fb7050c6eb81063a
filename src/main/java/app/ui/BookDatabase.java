/*
 * Keeps an on-device SQLite cache of books, categories and download tasks. Each book is stored as
 * its raw JSON plus the columns used to filter and order it. A separate community_hidden table
 * holds hidden book ids, and every save recomputes the books.visible flag from it. queryBooks
 * filters by category and title, drops blocked publishers, and puts sponsored books first, then
 * featured books, then the newest ids. Task rows are mapped to DownloadRecord, and static helpers
 * read a stream as UTF-8 and derive a task id.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookDatabase extends SQLiteOpenHelper {
  public final Context context;

  public BookDatabase(ContextWrapper c) {
    // Schema version 2, so onUpgrade migrates databases created at version 1.
    super(c, "cydenor.db", null, 2);
    context = c.getApplicationContext();
  }

  @Override
  public void onCreate(SQLiteDatabase d) {
    // A fresh install gets the version-2 columns straight away, so onUpgrade is not run for it.
    d.execSQL("CREATE TABLE community_hidden(id INTEGER PRIMARY KEY)");
    d.execSQL(
        "CREATE TABLE books(id INTEGER PRIMARY KEY,json TEXT NOT NULL,title TEXT,cat TEXT,"
            + "visible INTEGER NOT NULL DEFAULT 1,sponsor_until INTEGER NOT NULL DEFAULT 0,"
            + "feature_until INTEGER NOT NULL DEFAULT 0)");
    d.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY,json TEXT)");
    d.execSQL(
        "CREATE TABLE tasks(id TEXT PRIMARY KEY,book INTEGER,title TEXT,url TEXT,status TEXT,done INTEGER DEFAULT 0,total INTEGER DEFAULT -1,path TEXT,public_uri TEXT DEFAULT '',etag TEXT DEFAULT '',modified TEXT DEFAULT '',error TEXT DEFAULT '',created INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase d, int o, int n) {
    // Adds the three version-2 columns to an old books table. IF NOT EXISTS keeps the table
    // creation harmless if the table is already there.
    if (o < 2) {
      d.execSQL("ALTER TABLE books ADD COLUMN visible INTEGER NOT NULL DEFAULT 1");
      d.execSQL("ALTER TABLE books ADD COLUMN sponsor_until INTEGER NOT NULL DEFAULT 0");
      d.execSQL("ALTER TABLE books ADD COLUMN feature_until INTEGER NOT NULL DEFAULT 0");
      d.execSQL("CREATE TABLE IF NOT EXISTS community_hidden(id INTEGER PRIMARY KEY)");
    }
  }

  /**
   * Checks membership in the hidden set only; it does not need a row for the book in books.
   */
  public boolean isCommunityHidden(long id) {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery("SELECT 1 FROM community_hidden WHERE id=?", new String[] {"" + id})) {
      return c.moveToFirst();
    }
  }

  /**
   * A null copy hides the book: it records the id (a duplicate is ignored) and clears the visible,
   * sponsor and feature columns on any existing row. A non-null copy unhides it: the hidden row is
   * deleted first in the same transaction, so saveBooks then computes visible=1. saveBooks nests
   * its own transaction on this connection, and if that inner transaction fails, Android rolls
   * back this whole transaction, including the deletion.
   */
  public void setBookHidden(long id, JSONObject copy) {
    SQLiteDatabase d = getWritableDatabase();
    d.beginTransaction();
    try {
      if (copy == null) {
        ContentValues hide = new ContentValues();
        hide.put("id", id);
        d.insertWithOnConflict("community_hidden", null, hide, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues cleared = new ContentValues();
        cleared.put("visible", 0);
        cleared.put("sponsor_until", 0);
        cleared.put("feature_until", 0);
        d.update("books", cleared, "id=?", new String[] {"" + id});
      } else {
        d.delete("community_hidden", "id=?", new String[] {"" + id});
        saveBooks(new JSONArray().put(copy));
      }
      d.setTransactionSuccessful();
    } finally {
      d.endTransaction();
    }
  }

  public void saveBooks(JSONArray a) {
    SQLiteDatabase d = getWritableDatabase();
    d.beginTransaction();
    try {
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        // Keep an already cached inline cover when the incoming copy has none.
        if (!o.optBoolean("_cydenor_managed")
            && !o.optString("offlineCover", "").startsWith("data:image/")) {
          JSONObject existing = getVisibleBook(o.getLong("id"));
          String cover = existing == null ? "" : existing.optString("offlineCover", "");
          if (cover.startsWith("data:image/")) {
            // The copy leaves the caller's array element unchanged.
            JSONObject copy = new JSONObject(o.toString());
            copy.put("offlineCover", cover);
            o = copy;
          }
        }
        ContentValues v = new ContentValues();
        // Recomputed on every save, so re-fetching a hidden book keeps it hidden.
        v.put("visible", isCommunityHidden(o.getLong("id")) ? 0 : 1);
        // End times are kept only when the matching flag is true. Otherwise 0 is stored, which
        // never sorts as active against strftime('%s','now') in queryBooks, whose clock is in Unix
        // seconds.
        v.put("sponsor_until", o.optBoolean("_cydenor_sponsored") ? o.optLong("_cydenor_sponsor_end") : 0);
        v.put("feature_until", o.optBoolean("_cydenor_featured") ? o.optLong("_cydenor_feature_end") : 0);
        v.put("id", o.getLong("id"));
        v.put("json", o.toString());
        v.put("title", BookApi.getTitle(o));
        // Stored as JSON array text such as [3,12], which queryBooks trims and matches by token.
        v.put("cat", o.optJSONArray("categories") == null ? "" : o.optJSONArray("categories").toString());
        // REPLACE overwrites the whole row for the id, including the visible column computed
        // above.
        d.insertWithOnConflict("books", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      d.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e("Cache", "save", e);
    } finally {
      d.endTransaction();
    }
  }

  /**
   * Hidden rows and unparsable JSON both come back as null.
   */
  public JSONObject getVisibleBook(long id) {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery("SELECT json FROM books WHERE id=? AND visible=1", new String[] {"" + id})) {
      return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Unlike getVisibleBook, this also returns hidden rows.
   */
  public JSONObject getBook(long id) {
    try (Cursor c =
        getReadableDatabase().rawQuery("SELECT json FROM books WHERE id=?", new String[] {"" + id})) {
      return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * For example, cat 12 gives the token ",12,", and a cat value of "[3,12]" is trimmed and wrapped
   * to ",3,12,", which contains the token. A cat of 0 turns the category filter off, and an empty
   * search turns the title filter off. The limit is clamped to 1..240, so 500 becomes 240 and 0
   * becomes 1.
   */
  public JSONArray queryBooks(int cat, int limit, String search) {
    JSONArray a = new JSONArray();
    String token = "," + cat + ",";
    try (Cursor c =
        getReadableDatabase()
            .rawQuery(
                "SELECT json FROM books WHERE visible=1 AND (?='0' OR instr(','||trim(cat,'[]')||',',?)>0)"
                    + " AND (?='' OR instr(lower(title),lower(?))>0) ORDER BY CASE WHEN sponsor_until>strftime('%s','now') THEN 1 ELSE 0 END DESC,"
                    + "CASE WHEN feature_until>strftime('%s','now') THEN 1 ELSE 0 END DESC,id DESC LIMIT ?",
                new String[] {
                  "" + cat, token, search, search, "" + Math.max(1, Math.min(240, limit))
                })) {
      while (c.moveToNext())
        try {
          JSONObject o = new JSONObject(c.getString(0));
          // Publishers are filtered after the SQL LIMIT, so fewer rows than the limit can come
          // back.
          if (!ReportHelper.isPublisherBlocked(context, o)) a.put(o);
        } catch (Exception ignored) {
        }
    }
    return a;
  }

  /**
   * Each row is written on its own, with no transaction, and a malformed entry is skipped without
   * stopping the others.
   */
  public void saveCategories(JSONArray a) {
    for (int i = 0; i < a.length(); i++)
      try {
        JSONObject o = a.getJSONObject(i);
        ContentValues v = new ContentValues();
        v.put("id", o.getInt("id"));
        v.put("json", o.toString());
        getWritableDatabase().insertWithOnConflict(
            "categories", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      } catch (Exception ignored) {
      }
  }

  public JSONArray getCategories() {
    JSONArray a = new JSONArray();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM categories ORDER BY id", null)) {
      while (c.moveToNext())
        try {
          a.put(new JSONObject(c.getString(0)));
        } catch (Exception ignored) {
        }
    }
    return a;
  }

  /**
   * Upserts fresh, then deletes categories with ids of 2000000 or more that fresh does not
   * contain. Lower ids are never deleted here. For example, if fresh holds only 2000005, this runs
   * DELETE ... WHERE id>=2000000 AND id NOT IN(2000005).
   */
  public void replaceCategories(JSONArray fresh) {
    saveCategories(fresh);
    StringBuilder keep = new StringBuilder();
    for (int i = 0; i < fresh.length(); i++) {
      long id = fresh.optJSONObject(i).optLong("id");
      if (id >= 2000000L) {
        if (keep.length() > 0) keep.append(',');
        keep.append(id);
      }
    }
    getWritableDatabase().execSQL(
        "DELETE FROM categories WHERE id>=2000000"
            + (keep.length() == 0 ? "" : " AND id NOT IN(" + keep + ")"));
  }

  public void updateProgress(String id, long done, long total) {
    ContentValues v = new ContentValues();
    v.put("done", done);
    v.put("total", total);
    updateTask(id, v);
  }

  public void updateTaskStatus(String id, String status, String error) {
    ContentValues v = new ContentValues();
    v.put("status", status);
    v.put("error", error);
    updateTask(id, v);
  }

  /**
   * Writes only the columns present in v, and an unknown id updates no rows without an error.
   */
  public void updateTask(String id, ContentValues v) {
    getWritableDatabase().update("tasks", v, "id=?", new String[] {id});
  }

  public DownloadRecord getTask(String id) {
    try (Cursor c =
        getReadableDatabase().rawQuery("SELECT * FROM tasks WHERE id=?", new String[] {id})) {
      return c.moveToFirst() ? readTask(c) : null;
    }
  }

  public ArrayList<DownloadRecord> listTasks() {
    ArrayList<DownloadRecord> r = new ArrayList<>();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM tasks ORDER BY created DESC", null)) {
      while (c.moveToNext()) r.add(readTask(c));
    }
    return r;
  }

  /**
   * Returns the oldest queued task by created time, so the queue is first in, first out, or null
   * if none is queued.
   */
  public DownloadRecord nextQueuedTask() {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery("SELECT * FROM tasks WHERE status='queued' ORDER BY created LIMIT 1", null)) {
      return c.moveToFirst() ? readTask(c) : null;
    }
  }

  /**
   * Columns are found by name, so the order of SELECT * does not matter, and a missing column
   * throws. The created column is not read.
   */
  public static DownloadRecord readTask(Cursor c) {
    DownloadRecord t = new DownloadRecord();
    t.id = c.getString(c.getColumnIndexOrThrow("id"));
    t.book = c.getLong(c.getColumnIndexOrThrow("book"));
    t.title = c.getString(c.getColumnIndexOrThrow("title"));
    t.url = c.getString(c.getColumnIndexOrThrow("url"));
    t.status = c.getString(c.getColumnIndexOrThrow("status"));
    t.done = c.getLong(c.getColumnIndexOrThrow("done"));
    t.total = c.getLong(c.getColumnIndexOrThrow("total"));
    t.path = c.getString(c.getColumnIndexOrThrow("path"));
    t.publicUri = c.getString(c.getColumnIndexOrThrow("public_uri"));
    t.etag = c.getString(c.getColumnIndexOrThrow("etag"));
    t.modified = c.getString(c.getColumnIndexOrThrow("modified"));
    t.error = c.getString(c.getColumnIndexOrThrow("error"));
    return t;
  }

  /**
   * Both the stream passed in and the buffer are closed. The bytes are decoded only after they
   * have all been read, so a multi-byte character split across reads still decodes correctly.
   */
  public static String readStream(InputStream s) throws IOException {
    try (s;
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = s.read(buffer)) != -1) out.write(buffer, 0, n);
      return out.toString("UTF-8");
    }
  }

  /**
   * Hashes "book:url" with SHA-256, so the same pair always gives the same id. For example, book 7
   * and url "u" hash "7:u". Each byte formats as two hex digits even when negative, and the first
   * 32 characters (128 bits) are kept.
   */
  public static String hashId(long book, String url) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256")
              .digest((book + ":" + url).getBytes("UTF-8"));
      StringBuilder builder = new StringBuilder();
      for (byte value : digest) builder.append(String.format("%02x", value));
      return builder.substring(0, 32);
    } catch (Exception error) {
      throw new RuntimeException(error);
    }
  }
}
