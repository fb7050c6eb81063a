/*
 * Loads book lists for the catalog screens, along with the helpers those lists need. fetchBooks
 * tries a catalog endpoint, then an api endpoint, then a WordPress posts feed, saving results
 * through BookDatabase and filtering them with filterBlocked. The post helpers derive a title,
 * body and cover URL from WordPress-shaped JSON. Every network read goes through openConnection,
 * which follows redirects by hand and refuses anything but HTTPS. The Parcel readers decode
 * size-prefixed fields, and the component helpers build components and check their dependency
 * graph for cycles.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import app.components.Component;
import app.components.ComponentNode;
import app.components.Dependency;
import app.components.DependencyCycleException;
import app.components.InstanceFactory;
import app.components.InterfaceKey;
import app.components.LibraryVersion;
import app.components.LibraryVersionFactory;
import app.components.Preconditions;
import app.components.Qualified;
import app.components.VersionExtractor;
import app.futures.AbstractFuture;
import app.futures.Listener;
import app.futures.Waiter;
import app.parcel.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BookApi {
    public abstract boolean acceptDependency(AbstractFuture future, Listener listener);

    public abstract boolean acceptValue(AbstractFuture future, Object target, Object value);

    public abstract boolean acceptPair(AbstractFuture future, Waiter current, Waiter value);

    public abstract void onPairChanged(Waiter current, Waiter value);

    public abstract void onThreadError(Waiter waiter, Thread value);

    /**
     * Builds a new array and leaves source untouched. Entries that are not objects, or whose id
     * the store marks as community-hidden, are dropped, and so is any entry whose publisher
     * ReportHelper reports as blocked. With postFormat set, a stored copy whose managed flag is
     * true replaces the incoming entry, and both the blocked check and the output use that copy.
     */
    public static JSONArray filterBlocked(BookDatabase store, JSONArray source, boolean postFormat) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject src = source.optJSONObject(i);
            if (src == null || store.isCommunityHidden(src.optLong("id"))) {
                continue;
            }
            JSONObject current = src;
            JSONObject stored = postFormat ? store.getVisibleBook(src.optLong("id")) : null;
            if (stored != null && stored.optBoolean("_cydenor_managed")) {
                current = stored;
            }
            if (!ReportHelper.isPublisherBlocked(store.context, current)) {
                out.put(current);
            }
        }
        return out;
    }

    /**
     * Returns the first tier that succeeds, so a later tier is reached only after every source in
     * the earlier one has thrown. A failure of the final posts request is not caught here:
     * fetchText rethrows its IOException unchecked, so it reaches the caller even though the
     * signature does not list it.
     */
    public static JSONArray fetchBooks(Context context, BookDatabase store, int category, String title, int page)
            throws UnsupportedEncodingException, JSONException {
        String params = "page=" + page + "&categories=" + category
                + "&search=" + URLEncoder.encode(title, "UTF-8");
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String configuredSource = prefs.getString("backend", "https://catalog.example/");
        if (!configuredSource.endsWith("/")) configuredSource += "/";
        // Only the default backend gets a second path, tried as the root and then its books/
        // folder; a custom backend is tried alone. A saved value without a trailing slash has one
        // appended first, so the endpoint names append cleanly.
        String[] sources = configuredSource.equals("https://catalog.example/")
                ? new String[] {configuredSource, configuredSource + "books/"}
                : new String[] {configuredSource};
        for (String source : sources) {
            try {
                String rawData = fetchText(source + "catalog.php?action=books&" + params);
                JSONArray admited = new JSONArray(rawData);
                store.saveBooks(admited);
                // The catalog tier saves the raw response before filtering, so hidden or blocked
                // books are still stored. postFormat is false here, so no stored copy is swapped
                // in.
                return filterBlocked(store, admited, false);
            } catch (Exception ignored) {
                // Try the next configured/canonical backend.
            }
        }
        // Categories from 2000000 upward are answered from the local store once the catalog tier
        // fails, and never reach the api or posts tiers. The call passes 240 to queryBooks along
        // with the search text.
        if (category >= 2000000) {
            return store.queryBooks(category, 240, title);
        }

        // The API backends are skipped for ten minutes after they all failed.
        long failedAt = prefs.getLong("backend_failed", 0L);
        // With failedAt at its default of 0 the condition holds. After a failure at time T, the
        // api tier is tried again only once the clock passes T + 600000 ms.
        if (failedAt < System.currentTimeMillis() - 600000L) {
            for (String source : sources) {
                try {
                    String rawData = fetchText(source + "api.php?action=books&" + params);
                    JSONArray rawJSON = new JSONArray(rawData);
                    JSONArray filteredJSON = filterBlocked(store, rawJSON, true);
                    store.saveBooks(filteredJSON);
                    return filteredJSON;
                } catch (Exception ignored) {
                    // Try the next configured/canonical backend.
                }
            }
            prefs.edit().putLong("backend_failed", System.currentTimeMillis()).apply();
        }

        // Fall back to the WordPress posts API.
        String postsUrl = new StringBuilder("https://besturdubooks.net/wp-json/wp/v2/posts?per_page=18&page=").append(page)
                .append("&_embed=wp:featuredmedia&_fields=id,date_gmt,link,title,content,categories,_links,_embedded")
                .append(category > 0 ? "&categories=" + category : "")
                .append(!title.isEmpty() ? "&search=" + URLEncoder.encode(title, "UTF-8") : "").toString();
        // The posts feed is asked for 18 entries per page with embedded featured media, which
        // getCoverUrl reads. A category of 0 or an empty title leaves that filter out of the
        // query.
        JSONArray posts = filterBlocked(store, new JSONArray(fetchText(postsUrl)), true);
        store.saveBooks(posts);
        return posts;
    }

    /**
     * Tries only the configured backend's home endpoint, with no second path or fallback. It only
     * stores what arrives and returns nothing to show.
     */
    public static void prefetchHome(Context context, BookDatabase store, int category) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String source = prefs.getString("backend", "https://catalog.example/");
        if (!source.endsWith("/")) source += "/";
        try {
            store.saveBooks(new JSONArray(fetchText(source + "catalog.php?action=home&categories=" + category)));
        } catch (Exception ignored) {
            // Background hydration is opportunistic.
        }
    }

    public static String stripHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * A post without a title object, or without a "rendered" field, gets the title "Book". In
     * either case HTML tags and entities are removed.
     */
    public static String getTitle(JSONObject post) {
        JSONObject titleObject = post.optJSONObject("title");
        return stripHtml(titleObject != null ? titleObject.optString("rendered", "Book") : "Book");
    }

    /**
     * Returns the title from its first character in the Arabic Unicode block (U+0600 to U+06FF)
     * onward; for "Tafsir تفسير" that is "تفسير". A title with no such character is returned
     * whole.
     */
    public static String getArabicTitle(JSONObject book) {
        String uncut = getTitle(book);
        for (int i = 0; i < uncut.length(); i++) {
            if (uncut.charAt(i) >= 0x0600 && uncut.charAt(i) <= 0x06FF) return uncut.substring(i);
        }

        return uncut;
    }

    public static String getContent(JSONObject post) {
        JSONObject content = post.optJSONObject("content");
        return content == null ? "" : content.optString("rendered");
    }

    /**
     * Takes the first usable source in this order: an offlineCover that is a data:image URI or an
     * https address, the medium size of the first embedded featured image, that image's full
     * source_url, then the first img src in the body. If none is found it returns an empty string.
     */
    public static String getCoverUrl(JSONObject post) {
        String inline = post.optString("offlineCover", "");
        if (inline.startsWith("data:image/") || inline.startsWith("https://")) return normalizeUrl(inline);
        try {
            JSONArray featured = post.getJSONObject("_embedded").getJSONArray("wp:featuredmedia");
            JSONObject media = featured.getJSONObject(0);

            JSONObject mediaDetails = media.optJSONObject("media_details");
            JSONObject sizes = mediaDetails == null ? null : mediaDetails.optJSONObject("sizes");
            JSONObject medium = sizes == null ? null : sizes.optJSONObject("medium");

            if (medium != null && !medium.optString("source_url").trim().isEmpty()) {
                return normalizeUrl(medium.optString("source_url"));
            } else {
                String sourceUrl = media.optString("source_url");
                if (!sourceUrl.trim().isEmpty()) return normalizeUrl(sourceUrl);
            }
        } catch (Exception ignored) {
            // Without embedded media, fall through to the first image in the content.
        }

        String html = getContent(post);
        // The capture stops at the first quote. The capture is passed through stripHtml so
        // entities such as &amp; are decoded.
        Matcher matcher = Pattern.compile("<img[^>]*src=[\"']([^\"']+)", Pattern.CASE_INSENSITIVE).matcher(html);
        return matcher.find() ? normalizeUrl(stripHtml(matcher.group(1))) : "";
    }

    /**
     * Moves addresses on one older host to the current host, and upgrades plain-http links on the
     * current host to https.
     */
    public static String normalizeUrl(String url) {
        return url.replace("https://new.asasulquran.com/", "https://besturdubooks.net/")
                .replace("http://besturdubooks.net/", "https://besturdubooks.net/");
    }

    /**
     * Negative sizes read as unknown. Below 1 MiB the size is shown in whole kilobytes, so 2048
     * gives "2 KB"; above that it is shown in MiB with two decimals, so 3145728 gives "3.00 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 0) return "Unknown size";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024D);
        return String.format(Locale.US, "%.2f MB", bytes / 1048576D);
    }

    /**
     * Reads the whole body of a 200 response as UTF-8 text; any other status, including a 206
     * partial response, throws. The connection is always disconnected, and IOExceptions leave
     * unchecked through rethrow, which is why callers catch Exception.
     */
    public static String fetchText(String address) {
        try {
            HttpURLConnection connection = openConnection(address, 0, "", "");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The running total is checked before each write, so a body over 16 MiB
                        // fails without buffering beyond that limit.
                        if (output.size() + read > 16 * 1024 * 1024)
                            throw new IOException("Source response too large");
                        output.write(buffer, 0, read);
                    }
                    return new String(output.toByteArray(), "UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Follows at most eight redirects by hand, so the HTTPS check runs again on every hop and a
     * redirect to plain http fails. When offset is positive a Range request is made from that
     * byte; offset 1000 sends bytes=1000-. The returned connection has already been sent, and its
     * status is left for the caller to check.
     */
    public static HttpURLConnection openConnection(String address, long offset, String etag, String lastModified) throws IOException {
        URL url = new URL(address);
        for (int redirect = 0; redirect < 8; redirect++) {
            if (!"https".equalsIgnoreCase(url.getProtocol()))
                throw new IOException("Only secure HTTPS sources are supported.");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setRequestProperty("User-Agent", "BookReader-Android/1.0");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
                // Resume only the exact validated response; a weak ETag cannot be
                // used for If-Range, so Last-Modified is used instead.
                if (etag != null && !etag.isEmpty() && !etag.startsWith("W/"))
                    connection.setRequestProperty("If-Range", etag);
                else if (lastModified != null && !lastModified.isEmpty())
                    connection.setRequestProperty("If-Range", lastModified);
            }
            int status = connection.getResponseCode();
            // Only these five codes are treated as redirects; any other 3xx status, and every
            // error status, is returned to the caller as is.
            if (status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Missing source redirect.");
                url = new URL(url, location);
                continue;
            }
            return connection;
        }
        throw new IOException("Too many source redirects.");
    }

    /**
     * The upper 16 bits of a field header hold its size, so a header of 0x00080002 gives 8. A
     * value of 0xffff there means the real size follows as a separate int, and that int is
     * consumed.
     */
    public static int readSize(Parcel parcel, int header) {
        int size = (header >> 16) & 0xffff;
        return size == 0xffff ? parcel.readInt() : size;
    }

    public static void skipField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /**
     * Like the other sized readers, this notes the position after the size, reads the value, then
     * jumps to that position plus the length, so extra bytes in the field are skipped. A length of
     * zero returns null without moving.
     */
    public static Bundle readBundle(Parcel parcel, int header) {
        int length = readSize(parcel, header);
        int position = parcel.dataPosition();
        if (length == 0) return null;
        Bundle value = parcel.readBundle();
        parcel.setDataPosition(position + length);
        return value;
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int length = readSize(parcel, header);
        int position = parcel.dataPosition();
        if (length == 0) return null;
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(position + length);
        return value;
    }

    public static <T> T[] readTypedArray(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int length = readSize(parcel, header);
        int position = parcel.dataPosition();
        if (length == 0) return null;
        T[] value = parcel.createTypedArray(creator);
        parcel.setDataPosition(position + length);
        return value;
    }

    public static String readString(Parcel parcel, int header) {
        int length = readSize(parcel, header);
        int position = parcel.dataPosition();
        if (length == 0) return null;
        String value = parcel.readString();
        parcel.setDataPosition(position + length);
        return value;
    }

    /**
     * readInt and readBoolean require a field size of exactly 4 and throw ParseException
     * otherwise. readBoolean treats any nonzero int as true.
     */
    public static int readInt(Parcel parcel, int header) {
        enforceSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        enforceSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static void enforceSize(Parcel parcel, int header, int expected) {
        int actual = readSize(parcel, header);
        if (actual != expected)
            throw new ParseException("Expected size " + expected + " got " + actual + " (0x" + Integer.toHexString(actual) + ")", parcel);
    }

    /**
     * Returns the position where the object ends; callers hand that position to checkOverread
     * after reading the object's fields. The cast to char keeps only the low 16 bits of the
     * header, which must equal 0x4f45.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if ((char) header != 0x4f45)
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        int end = start + size;
        // The end < start test catches a size large enough for the sum to wrap around; the end
        // must also lie within the parcel's data.
        if (end < start || end > parcel.dataSize())
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        return end;
    }

    /**
     * The position must sit exactly on end, so stopping short of it fails just as reading past it
     * does.
     */
    public static void checkOverread(Parcel parcel, int end) {
        if (parcel.dataPosition() != end)
            throw new ParseException("Overread allowed size end=" + end, parcel);
    }

    /**
     * Provides only LibraryVersion, requires nothing and publishes nothing.
     */
    @SuppressWarnings("unchecked")
    public static Component buildLibraryVersionComponent(String libraryName, String version) {
        LibraryVersion value = new LibraryVersion(libraryName, version);
        HashSet provided = new HashSet<>();
        HashSet requires = new HashSet<>();
        HashSet published = new HashSet<>();
        provided.add(Qualified.unqualified(LibraryVersion.class));
        return new Component(null, new HashSet<>(provided), new HashSet<>(requires), 0, 1, new InstanceFactory(7, value), published);
    }

    public static Component buildContextVersionComponent(String libraryName, VersionExtractor extractor) {
        Set<Class<?>> interfaces = new HashSet<>();
        Set<Qualified> provided = new HashSet<>();
        Set<Dependency> requires = new HashSet<>();

        provided.add(Qualified.unqualified(LibraryVersion.class));

        for (Class<?> iface : interfaces) {
            Preconditions.checkNotNull(iface, "Null interface");
            provided.add(Qualified.unqualified(iface));
        }

        Dependency context = Dependency.required(Context.class);
        // Rejects a component that would list Context among its own provided interfaces; here only
        // LibraryVersion is provided, so the check passes.
        if (provided.contains(context.anInterface)) {
            throw new IllegalArgumentException(
                    "Components are not allowed to depend on interfaces they themselves provide.");
        }
        requires.add(context);
        return new Component(
                null,
                new HashSet<>(provided),
                new HashSet<>(requires),
                0,
                1,
                new LibraryVersionFactory(libraryName, extractor, 2),
                new HashSet<>());
    }

    // Utility to check for cyclic inconsistency in the dependency graph.
    @SuppressWarnings("unchecked")
    public static void sortComponents(ArrayList components) {
        // Step-1) Create graph nodes for every component and associate
        // them with every interface they provide for later resolution.
        HashMap<InterfaceKey, Set<ComponentNode>> nodes = new HashMap<>(components.size());
        for (Object item : components) {
            Component component = (Component) item;
            ComponentNode node = new ComponentNode(component);
            for (Qualified ifc : component.providedInterfaces) {
                // Type 0 makes a component the only allowed provider of each interface it offers.
                // The key's second argument is true for all other types, so single-provider keys
                // and set-style keys for one interface are kept apart.
                boolean exclusive = component.type == 0;
                InterfaceKey key = new InterfaceKey(ifc, !exclusive);
                if (!nodes.containsKey(key)) {
                    nodes.put(key, new HashSet<ComponentNode>());
                }
                Set<ComponentNode> mapping = nodes.get(key);
                // Ensure that there is no more than 1 component per non collection
                // dependency.
                if (!mapping.isEmpty() && exclusive) {
                    throw new IllegalArgumentException("Multiple components provide " + ifc + ".");
                }
                mapping.add(node);
            }
        }
        // Step-2) Associate every node with its dependencies. For every instance
        // find the set implementations that should be injected.
        for (Set<ComponentNode> set : nodes.values()) {
            for (ComponentNode node : set) {
                for (Dependency dep : node.component.dependencies) {
                    // Only directly injected dependencies (injection 0) create edges.
                    if (dep.injection != 0) continue;
                    // A dependency of type 2 looks up the set-style key, and any other type looks
                    // up the single-provider key. A dependency with no provider adds no edge and
                    // raises no error here.
                    Set<ComponentNode> required = nodes
                            .get(new InterfaceKey(dep.anInterface, dep.type == 2));
                    if (required == null) continue;
                    for (ComponentNode out : required) {
                        node.dependencies.add(out);
                        out.dependents.add(node);
                    }
                }
            }
        }
        // Step-3) Verify Acyclicity of the graph and find the correct order.
        // Kahn Topological Sorting Algorithm.
        Set<ComponentNode> unique = new HashSet<>();
        for (Set<ComponentNode> set : nodes.values()) {
            unique.addAll(set);
        }
        int processed = 0;
        Set<ComponentNode> toProcess = new HashSet<>();
        // The walk starts from nodes that nothing depends on. It removes their edges and queues
        // each dependency once its last dependent is gone. Ready nodes come out of a HashSet, so
        // their order is not fixed, and the method returns no ordering.
        for (ComponentNode node : unique) {
            if (node.dependents.isEmpty()) {
                toProcess.add(node);
            }
        }

        while (!toProcess.isEmpty()) {
            Iterator<ComponentNode> it = toProcess.iterator();
            ComponentNode nd = it.next();
            it.remove();

            processed++;
            for (ComponentNode n : nd.dependencies) {
                n.dependents.remove(nd);
                if (n.dependents.isEmpty()) {
                    toProcess.add(n);
                }
            }
        }
        // Nodes left with both dependents and dependencies are the ones reported. If A depends on
        // B and B depends on A, neither ever loses its last dependent, so both are listed.
        if (processed != components.size()) {
            ArrayList cycle = new ArrayList<>();
            for (ComponentNode nd : unique) {
                if (!nd.dependents.isEmpty() && !nd.dependencies.isEmpty()) {
                    cycle.add(nd.component);
                }
            }
            throw new DependencyCycleException("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, and
        // the erased cast lets the checked exception through unchanged. Callers write throw
        // rethrow(e) even though this never returns.
        throw (T) thrown;
    }
}
