/*
 * Stand-in for the books backend's ai-api.php and source-api.php (see BackendServer): AI answers
 * made from the question and the catalog instead of a language model, and the Kitab-o-Sunnat
 * source index over the catalog's source books and their headings.
 */
package backend;

import backend.BackendServer.Failure;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Answers {
    private Answers() {}

    /** status → {configured}; ask {question, mode, history, consent} → {answer, mode, books (catalog-shaped), references}. */
    static Object ai(BackendServer backend, HttpExchange ex, String action) throws Exception {
        switch (action) {
            case "status": return new JSONObject().put("configured", backend.aiConfigured);
            case "ask": {
                JSONObject body = BackendServer.body(ex);
                backend.questions.add(body);
                if (!backend.aiConfigured) throw new Failure(503, "AI is not configured.");
                if (!body.optBoolean("consent")) throw new Failure(400, "Consent is required before asking.");
                String question = body.optString("question").trim();
                if (question.isEmpty()) throw new Failure(400, "Write a question first.");
                List<String> words = new ArrayList<>();
                for (String word : question.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (word.length() >= 4) words.add(word);
                JSONArray books = new JSONArray();
                StringBuilder titles = new StringBuilder();
                for (JSONObject book : backend.books(0, "")) {
                    if (books.length() < 5 && count(describe(backend, book), words) > 0) {
                        books.put(book);
                        titles.append(titles.length() == 0 ? "" : "، ").append(BackendServer.title(book));
                    }
                }
                boolean booksMode = "books".equals(body.optString("mode"));
                String answer = "Sawal: " + question + "\n" + (books.length() == 0
                        ? "Catalog mein is mauzu ki koi kitab nahin mili."
                        : (booksMode ? "Yeh kitaben dekhein: " : "Catalog mein is mauzu par: ") + titles + "۔");
                return new JSONObject().put("answer", answer).put("mode", booksMode ? "books" : "general")
                        .put("books", booksMode ? books : new JSONArray()).put("references", references(backend, words, 5));
            }
            default: throw BackendServer.unknown();
        }
    }

    /** books&page&q → {books, hasMore, total}; search&q → {references}; book&id → {book, headings}. */
    static Object source(BackendServer backend, String action, Map<String, String> query) throws Exception {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        switch (action) {
            case "books": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject book : sourceBooks(backend))
                    if ((BackendServer.title(book) + " " + book.optString("_cydenor_author")).toLowerCase(Locale.ROOT).contains(q)) found.add(book);
                int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
                return new JSONObject().put("books", new JSONArray(BackendServer.page(found, page, BackendServer.SOURCE_PAGE)))
                        .put("hasMore", page * BackendServer.SOURCE_PAGE < found.size()).put("total", found.size());
            }
            case "search": return new JSONObject().put("references", references(backend, Arrays.asList(q), 50));
            case "book": {
                JSONObject book = backend.current().get(Long.parseLong(query.getOrDefault("id", "0")));
                if (book == null || !"kitabosunnat".equals(book.optString("_cydenor_source"))) throw new Failure(404, "Source book not found.");
                JSONArray headings = backend.headings.optJSONArray(book.optString("id"));
                return new JSONObject().put("book", book).put("headings", headings == null ? new JSONArray() : headings);
            }
            default: throw BackendServer.unknown();
        }
    }

    static List<JSONObject> sourceBooks(BackendServer backend) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject book : backend.books(0, "")) if ("kitabosunnat".equals(book.optString("_cydenor_source"))) found.add(book);
        return found;
    }

    /** Headings of source books holding any of the words, most words first, as {book_id, heading, book_title, printed_page}. */
    static JSONArray references(BackendServer backend, List<String> words, int limit) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject book : sourceBooks(backend)) {
            JSONArray headings = backend.headings.optJSONArray(book.optString("id"));
            for (int i = 0; headings != null && i < headings.length(); i++) {
                JSONObject heading = headings.getJSONObject(i);
                if (count(heading.getString("heading").toLowerCase(Locale.ROOT), words) > 0)
                    found.add(new JSONObject().put("book_id", book.getLong("id")).put("heading", heading.getString("heading"))
                            .put("book_title", BackendServer.title(book)).put("printed_page", heading.get("printed_page"))
                            .put("_cydenor_source", "kitabosunnat"));
            }
        }
        found.sort(Comparator.comparingInt(reference -> -count(reference.optString("heading").toLowerCase(Locale.ROOT), words)));
        return new JSONArray(found.subList(0, Math.min(limit, found.size())));
    }

    /** A book's title, slug, author and category names, lower case. */
    static String describe(BackendServer backend, JSONObject book) throws JSONException {
        StringBuilder text = new StringBuilder(BackendServer.title(book)).append(' ').append(book.optString("slug"))
                .append(' ').append(book.optString("_cydenor_author"));
        for (int i = 0; i < backend.categories.length(); i++) {
            JSONObject category = backend.categories.getJSONObject(i);
            if (BackendServer.inCategory(book, category.getLong("id"))) text.append(' ').append(category.getString("name"));
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    /** How many of the words the text holds. */
    static int count(String text, List<String> words) {
        int count = 0;
        for (String word : words) if (text.contains(word)) count++;
        return count;
    }
}
