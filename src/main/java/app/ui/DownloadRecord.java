package app.ui;

/**
 * One row of the tasks table, as BookDatabase.readTask fills it.
 */
public final class DownloadRecord {
  public String id, title, url, status, path, publicUri, etag, modified, error;
  public long book, done, total;
}
