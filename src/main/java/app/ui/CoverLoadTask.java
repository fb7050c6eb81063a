/*
 * Loads one book cover off the main thread. With a stable id it first tries the disk cache file,
 * then falls back to the loader's resolver, and writes the result back to disk. Any bitmap
 * obtained goes into the memory cache. A ResultUiTask of kind 0 is always posted to the main
 * handler, with a null bitmap on failure, so waiting views still get a placeholder.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.Log;

public final class CoverLoadTask implements Runnable {
	public final CoverLoader loader;
	public final boolean hasStableId;
	public final CoverRequest target;
	public final String key;

	public CoverLoadTask(CoverLoader loader, boolean hasStableId, CoverRequest target, String key) {
		this.loader = loader;
		this.hasStableId = hasStableId;
		this.target = target;
		this.key = key;
	}

  @Override
  public void run() {
    final CoverLoader loader = this.loader;
    final boolean hasStableId = this.hasStableId;
    final CoverRequest target = this.target;
    final String key = this.key;
      Bitmap cover = null;
      try {
        if (hasStableId)
          cover = CoverLoader.loadCachedBitmap(loader.coverFile(target.book.optLong("id")));
        if (cover == null) cover = loader.resolveCover(CoverLoader.cacheKey(target.book), target.book);
        if (hasStableId) loader.saveCover(target.book, cover);
      } catch (Exception | OutOfMemoryError error) {
        Log.w(
            "CydenorCovers",
            "Cover failed for book "
                + target.book.optLong("id")
                + ": "
                + error.getClass().getSimpleName());
      }
      final Bitmap result = cover;
      if (result != null) loader.memoryCache.put(key, result);
    loader.mainHandler.post(new ResultUiTask(loader, key, target, result, 0));
  }
}
