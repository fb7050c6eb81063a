/*
 * Loads book cover bitmaps into image views using a memory cache, a disk cache and several
 * fallback sources. loadInto runs on the caller's thread and returns at once on a memory hit.
 * Otherwise it groups every view waiting on the same key into one CoverRequest and hands that
 * request to a three-thread pool. resolveCover is the blocking step: it checks the covers-v2 disk
 * file, then inline base64 covers, then the older URL-keyed cache, and finally remote HTTPS
 * sources, writing the first fresh success to disk. The bundled seed index is read lazily, once,
 * under the instance lock, and all disk writes go through a temp file and a rename.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoverLoader {
    /**
     * Decoded covers are shrunk by powers of two until they fit within this width and this height;
     * see decodeSampled.
     */
    static final int TARGET_HEIGHT = 600;
    static final int TARGET_WIDTH = 400;
    /**
     * Lazily created singleton; only getInstance assigns it.
     */
    public static CoverLoader instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Maps a cache key to its in-flight CoverRequest, so concurrent loadInto calls for the same
     * key share one fetch; guarded by synchronizing on the map itself.
     */
    public final HashMap pending = new HashMap();
    /**
     * Seed cover data URIs keyed by boxed book id, filled once by resolveCover under the instance
     * lock.
     */
    public final HashMap bundledCovers = new HashMap();
    public final BitmapCache memoryCache;

    /**
     * Set after the first attempt to read the seed index, even a failed one, so the asset is never
     * parsed a second time.
     */
    public boolean seedLoaded;

    public CoverLoader(Context context) {
        // Keeps the application context rather than the passed one, because the shared loader
        // outlives any single screen.
        this.context = context.getApplicationContext();
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The memory budget is maxMemory/16 clamped to between 2 and 12 MiB. A 256 MiB heap gives
        // 16 MiB, which is capped to 12 MiB; a 24 MiB heap gives 1.5 MiB, which is raised to 2
        // MiB.
        this.memoryCache = new BitmapCache((int) Math.max(2097152L, Math.min(12582912L, maxMemory / 16L)), 0);
    }

    /**
     * Synchronized so that two threads cannot each create a loader with its own cache and thread
     * pool.
     */
    public static synchronized CoverLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CoverLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Touches the view, so it must be called on the main thread; the disk and network work runs in
     * CoverLoadTask on the executor.
     */
    public final void loadInto(ImageView imageView, JSONObject book, boolean offline) {
        String key = cacheKey(book);
        // Offline covers get their own key prefix, so they never share a cache entry with the
        // online cover of the same book.
        if (offline) {
            key = "download:" + key;
        }
        // Clears animation, alpha and the old image left from an earlier use of a recycled view,
        // so a stale cover is not shown under the new tag.
        imageView.animate().cancel();
        imageView.setAlpha(1.0f);
        imageView.setImageAlpha(255);
        // The tag records which key this view now wants; a view later rebound to another book
        // carries a different tag.
        imageView.setTag(key);
        imageView.setImageDrawable(null);

        Bitmap cached = (Bitmap) memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // Views asking for a cover already being loaded join the pending request.
        CoverRequest request;
        synchronized (pending) {
            request = (CoverRequest) pending.get(key);
            if (request != null) {
                // The newest book object replaces the earlier one, so the shared fetch works from
                // the latest data.
                request.book = book;
                // Weak references let views that are discarded in the meantime be collected while
                // the request is still pending.
                request.waiters.add(new WeakReference(imageView));
                return;
            }
            request = new CoverRequest(book);
            request.waiters.add(new WeakReference(imageView));
            pending.put(key, request);
        }
        executor.execute(new CoverLoadTask(this, offline, request, key));
    }

    /**
     * Managed books key on id plus cover URL, so a new URL gives a new cache entry. Other books
     * with a positive id key on the id alone, for example id 42 gives "book:42". Books without an
     * id fall back to the cover URL.
     */
    public static String cacheKey(JSONObject book) {
        if (book.optBoolean("_cydenor_managed")) {
            return "managed:" + book.optLong("id") + ":" + BookApi.getCoverUrl(book);
        }
        if (book.optLong("id") > 0L) {
            return "book:" + book.optLong("id");
        }
        return "url:" + BookApi.getCoverUrl(book);
    }

    /**
     * Blocking; runs on an executor thread. Returns null only when every source fails. The raw
     * bytes of the first inline or remote success are written to the covers-v2 file, so later
     * calls stop at the first check.
     */
    public final Bitmap resolveCover(String key, JSONObject book) {
        File cacheDir = new File(context.getCacheDir(), "covers-v2");
        cacheDir.mkdirs();
        File cacheFile = new File(cacheDir, BookDatabase.hashId(0L, key));
        // A file that exists but no longer decodes is deleted by loadCachedBitmap, and the lookup
        // goes on to the next source.
        Bitmap cached = loadCachedBitmap(cacheFile);
        if (cached != null) {
            return cached;
        }
        boolean managed = book.optBoolean("_cydenor_managed");
        String[] inline;
        // Managed books skip inline covers entirely and go straight to the URL sources.
        if (managed) {
            inline = new String[0];
        } else {
            String offline = book.optString("offlineCover", "");
            long id = book.optLong("id");
            String seed;
            // The instance lock keeps the one-time seed read and the map lookup consistent across
            // executor threads.
            synchronized (this) {
                if (!seedLoaded) {
                    try {
                        JSONObject seedJson = new JSONObject(BookDatabase.readStream(context.getAssets().open("seed.json")));
                        JSONArray groups = seedJson.getJSONArray("groups");
                        for (int g = 0; g < groups.length(); g++) {
                            JSONArray group = groups.getJSONArray(g);
                            for (int b = 0; b < group.length(); b++) {
                                JSONObject bundled = group.getJSONObject(b);
                                String bundledCover = bundled.optString("offlineCover", "");
                                if (bundledCover.startsWith("data:image/")) {
                                    bundledCovers.put(bundled.getLong("id"), bundledCover);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w("ShelfReaderCovers", "Bundled cover index unavailable", e);
                    }
                    seedLoaded = true;
                }
                seed = (String) bundledCovers.get(id);
            }
            // The book's own offline cover is tried before the bundled one; either may be empty or
            // null, and is then skipped.
            inline = new String[]{offline, seed};
        }

        for (String candidate : inline) {
            byte[] data = null;
            try {
                // Only base64 data URIs are decoded, and the payload is everything after the first
                // comma. Invalid base64 is caught below and the next candidate is tried.
                if (candidate != null && candidate.startsWith("data:image/") && candidate.contains(";base64,")) {
                    data = Base64.decode(candidate.substring(candidate.indexOf(',') + 1), 0);
                }
            } catch (IllegalArgumentException ignored) {
            }
            if (data != null) {
                Bitmap inlineBitmap = decodeSampled(data);
                if (inlineBitmap != null) {
                    writeAtomically(cacheFile, data);
                    return inlineBitmap;
                }
            }
        }

        // Older cache layout keyed by source URL.
        for (String candidate : (LinkedHashSet<String>) collectCandidateUrls(book)) {
            // A hit in the old layout is returned as is and is not copied into covers-v2.
            Bitmap oldCached = loadCachedBitmap(new File(new File(context.getCacheDir(), "covers"), BookDatabase.hashId(0L, candidate)));
            if (oldCached != null) {
                return oldCached;
            }
        }

        // Ordered set: backend endpoints come first, then the book's own URLs, and a URL that
        // appears twice is fetched only once.
        LinkedHashSet urls = new LinkedHashSet();
        long id = book.optLong("id");
        String backend = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("backend", "https://library-backend.example/");
        // Backend endpoints are used only when the id is positive and the backend is HTTPS. A
        // missing trailing slash is added, so for id 7 the path becomes backend plus
        // cover.php?id=7.
        if (id > 0L && backend != null && backend.startsWith("https://")) {
            if (!backend.endsWith("/")) {
                backend = backend + "/";
            }
            urls.add(backend + (book.optBoolean("_cydenor_managed") ? "catalog.php?action=cover&id=" : "cover.php?id=") + id);
            // For the default backend, an extra books/cover.php path is also queued for
            // non-managed books.
            if (!book.optBoolean("_cydenor_managed") && backend.equals("https://library-backend.example/")) {
                urls.add(backend + "books/cover.php?id=" + id);
            }
        }
        urls.addAll(collectCandidateUrls(book));
        for (String candidate : (LinkedHashSet<String>) urls) {
            // Any failure, whether network, size cap or decode, just moves on to the next URL.
            try {
                byte[] bytes = fetchCoverBytes(candidate);
                Bitmap remoteBitmap = decodeSampled(bytes);
                if (remoteBitmap != null) {
                    writeAtomically(cacheFile, bytes);
                    return remoteBitmap;
                }
            } catch (Exception e) {
                Log.d("ShelfReaderCovers", "Trying next cover source for book " + book.optLong("id"));
            }
        }
        return null;
    }

    /**
     * Collects HTTPS cover URLs in priority order: the book's cover URL, the featured media sizes
     * medium, medium_large and thumbnail, the featured source URL, then every img src in the
     * content.
     */
    public static LinkedHashSet collectCandidateUrls(JSONObject book) {
        LinkedHashSet urls = new LinkedHashSet();
        addHttpsCandidate(urls, BookApi.getCoverUrl(book));
        try {
            // A missing embedded field throws and skips the rest of this block, but the content
            // scan below still runs.
            JSONArray media = book.getJSONObject("_embedded").getJSONArray("wp:featuredmedia");
            JSONObject featured = media.getJSONObject(0);
            JSONObject details = featured.optJSONObject("media_details");
            JSONObject sizes = details == null ? null : details.optJSONObject("sizes");
            if (sizes != null) {
                for (String size : new String[]{"medium", "medium_large", "thumbnail"}) {
                    JSONObject item = sizes.optJSONObject(size);
                    if (item != null) {
                        addHttpsCandidate(urls, item.optString("source_url"));
                    }
                }
            }
            addHttpsCandidate(urls, featured.optString("source_url"));
        } catch (Exception ignored) {
        }
        // Captures the src value up to the next quote, in either quote style, case-insensitively.
        Matcher images = Pattern.compile(
                "<img[^>]*src=[\"']([^\"']+)",
                Pattern.CASE_INSENSITIVE
        ).matcher(BookApi.getContent(book));
        while (images.find()) {
            addHttpsCandidate(urls, images.group(1));
        }
        return urls;
    }

    /**
     * Blank values are ignored, "&amp;" is unescaped, and only https URLs are kept.
     */
    public static void addHttpsCandidate(LinkedHashSet urls, String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        // The https check runs on the normalized form, so normalization decides whether the URL is
        // kept.
        String url = BookApi.normalizeUrl(raw.trim().replace("&amp;", "&"));
        if (url.startsWith("https://")) {
            urls.add(url);
        }
    }

    /**
     * Lives under the files directory, not the cache, so saved covers survive cache clearing; the
     * file name hashes a download:id key.
     */
    public final File coverFile(long bookId) {
        File dir = new File(context.getFilesDir(), "download-covers");
        dir.mkdirs();
        return new File(dir, BookDatabase.hashId(0L, "download:" + bookId) + ".jpg");
    }

    /**
     * Keeps the first saved cover, because an existing file is never overwritten. Books without a
     * positive id get no file.
     */
    public final void saveCover(JSONObject book, Bitmap bitmap) {
        if (bitmap == null || book.optLong("id") <= 0L) {
            return;
        }
        File file = coverFile(book.optLong("id"));
        if (file.isFile()) {
            return;
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Re-encodes the bitmap as JPEG at quality 88, so the file holds the decoded, possibly
            // downsampled, image rather than the source bytes.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                writeAtomically(file, output.toByteArray());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Any read or decode failure, including a file over the size cap, deletes the file so it is
     * not tried again.
     */
    public static Bitmap loadCachedBitmap(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            Bitmap bitmap = decodeSampled(readCapped(input));
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception ignored) {
        }
        file.delete();
        return null;
    }

    /**
     * Follows redirects by hand, making at most five requests, so each hop is checked for HTTPS
     * before it is connected.
     */
    public static byte[] fetchCoverBytes(String raw) throws IOException {
        URL url = new URL(raw);
        for (int redirects = 0; redirects < 5; redirects++) {
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IOException("HTTPS cover source required");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "ShelfReader-Android/1.3.0");
            connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,*/*;q=0.8");
            // The Referer is the origin of the current hop, not of the first URL.
            connection.setRequestProperty("Referer", url.getProtocol() + "://" + url.getHost() + "/");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Missing cover redirect");
                    }
                    // A relative Location resolves against the current URL; the finally block
                    // still disconnects before the loop continues.
                    url = new URL(url, location);
                    continue;
                }
                if (status != 200) {
                    throw new IOException("Image HTTP " + status);
                }
                try (InputStream input = connection.getInputStream()) {
                    return readCapped(input);
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many cover redirects");
    }

    /**
     * Reads the stream fully but throws once the total would pass 3 MiB (3 × 1024 × 1024 bytes);
     * exactly 3 MiB is accepted.
     */
    public static byte[] readCapped(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (bytes.size() + read > 3145728) {
                throw new IOException("Cover too large");
            }
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes in two passes. The first reads only the dimensions and returns null for data that is
     * not an image; the second decodes at a power-of-two sample size.
     */
    public static Bitmap decodeSampled(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            return null;
        }
        int sample = 1;
        // Doubles until both sides fit. A 1600×2400 image stops at 4, giving 400×600; a 1000×900
        // image goes 1→2→4, giving 250×225.
        while (bounds.outWidth / sample > TARGET_WIDTH || bounds.outHeight / sample > TARGET_HEIGHT) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Writes to a temp file in the destination's directory and then renames it, so readers never
     * see a half-written cover. Failures are swallowed and the temp file is removed, leaving the
     * destination as it was.
     */
    public static void writeAtomically(File destination, byte[] bytes) {
        File temporary = null;
        try {
            temporary = File.createTempFile("cover-", ".tmp", destination.getParentFile());
            try (OutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete();
            }
        } catch (Exception ignored) {
            if (temporary != null) {
                temporary.delete();
            }
        }
    }
}
