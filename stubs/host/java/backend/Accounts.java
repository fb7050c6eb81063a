/*
 * Stand-in for the books backend's account-api.php (see BackendServer): author accounts, email
 * codes (written to the server's log instead of mailed), bearer sessions and book submissions,
 * all in memory.
 */
package backend;

import backend.BackendServer.Failure;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Accounts {
    /** Accounts by lower-case email: {id, name, email, password, verified}. */
    public final Map<String, JSONObject> byEmail = new ConcurrentHashMap<>();
    /** Submitted books: {id, owner, slug, revision, status, review_state, review_note, data}. */
    public final List<JSONObject> submissions = Collections.synchronizedList(new ArrayList<>());
    /** Email by bearer token, and {email, purpose, code, expires} by challenge. */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, JSONObject> challenges = new HashMap<>();
    final BackendServer backend;
    long ids = 5000;

    Accounts(BackendServer backend) {
        this.backend = backend;
    }

    synchronized Object handle(HttpExchange ex, String action) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        JSONObject me = sessions.containsKey(token) ? byEmail.get(sessions.get(token)) : null;
        JSONObject body = "POST".equals(ex.getRequestMethod()) ? BackendServer.body(ex) : new JSONObject();
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        switch (action) {
            case "session": return new JSONObject().put("user", me == null ? JSONObject.NULL : user(me)).put("emailReady", backend.emailReady);
            case "login": {
                JSONObject account = byEmail.get(email);
                // 403, not 401: the host's (JDK) HttpURLConnection drops the body of a 401 answer to a
                // streamed POST, so the app could not show the error.
                if (account == null || !account.getString("password").equals(body.optString("password")))
                    throw new Failure(403, "Wrong email or password.");
                if (!account.getBoolean("verified")) throw new Failure(403, "Verify your email first.");
                return signIn(account);
            }
            case "register": {
                if (!body.optBoolean("terms")) throw new Failure(400, "Accept the Terms first.");
                if (body.optString("name").trim().isEmpty()) throw new Failure(400, "Enter your name.");
                if (byEmail.containsKey(email) && byEmail.get(email).getBoolean("verified"))
                    throw new Failure(409, "This email already has an account.");
                byEmail.put(email, new JSONObject().put("id", ++ids).put("name", body.optString("name")).put("email", email)
                        .put("password", body.optString("password")).put("verified", false));
                return challenge(email, "verify");
            }
            case "request_code": {
                if (!byEmail.containsKey(email)) throw new Failure(404, "No account uses this email.");
                return challenge(email, body.optString("purpose"));
            }
            case "verify": {
                JSONObject sent = challenges.get(body.optString("challenge"));
                if (sent == null || sent.getLong("expires") < System.currentTimeMillis() || !sent.getString("code").equals(body.optString("code")))
                    throw new Failure(400, "Wrong or expired code.");
                challenges.remove(body.optString("challenge"));
                JSONObject account = byEmail.get(sent.getString("email"));
                if (sent.getString("purpose").equals("reset")) account.put("password", body.optString("password"));
                return signIn(account.put("verified", true));
            }
            case "logout": {
                sessions.remove(token);
                return BackendServer.ok();
            }
            case "mybooks": {
                JSONArray books = new JSONArray();
                for (JSONObject book : mine(me)) books.put(new JSONObject(book.toString()).put("stats", stats(book.getLong("id"))));
                return new JSONObject().put("books", books);
            }
            case "save_book": {
                long id = body.optLong("id");
                JSONObject saved = null;
                for (JSONObject book : mine(me)) if (book.getLong("id") == id) saved = book;
                if (id == 0) saved = new JSONObject().put("id", ++ids).put("owner", me.getString("email")).put("revision", 0).put("review_note", "");
                if (saved == null) throw new Failure(404, "Submission not found.");
                if (saved.getInt("revision") != body.optInt("revision"))
                    throw new Failure(409, "This submission changed elsewhere. Reload and retry.");
                if (id == 0) submissions.add(saved);
                String slug = body.optString("slug");
                saved.put("slug", slug.isEmpty() ? "book-" + saved.getLong("id") : slug).put("revision", saved.getInt("revision") + 1)
                        .put("status", "unpublished").put("review_state", "submit".equals(body.optString("intent")) ? "pending" : "draft")
                        .put("data", body);
                return BackendServer.ok().put("id", saved.getLong("id")).put("revision", saved.getInt("revision"));
            }
            case "delete_account": {
                String owner = signedIn(me).getString("email");
                if (!me.getString("password").equals(body.optString("password")) || !"DELETE".equals(body.optString("confirmation")))
                    throw new Failure(403, "The password is wrong.");
                byEmail.remove(owner);
                sessions.values().removeIf(owner::equals);
                submissions.removeIf(book -> book.optString("owner").equals(owner));
                return BackendServer.ok();
            }
            default: throw BackendServer.unknown();
        }
    }

    /** The signed-in account's submissions; 401 when no one is signed in. */
    List<JSONObject> mine(JSONObject me) throws JSONException {
        String owner = signedIn(me).getString("email");
        List<JSONObject> books = new ArrayList<>();
        synchronized (submissions) {
            for (JSONObject book : submissions) if (book.getString("owner").equals(owner)) books.add(book);
        }
        return books;
    }

    static JSONObject signedIn(JSONObject me) {
        if (me == null) throw new Failure(401, "Please sign in.");
        return me;
    }

    /** Counts of the catalog events sent for the book, by kind. */
    JSONObject stats(long id) throws JSONException {
        JSONObject stats = new JSONObject().put("view", 0).put("download_start", 0).put("download_complete", 0);
        synchronized (backend.events) {
            for (JSONObject event : backend.events)
                if (event.optLong("id") == id && stats.has(event.optString("kind"))) stats.put(event.optString("kind"), stats.getLong(event.optString("kind")) + 1);
        }
        return stats;
    }

    /** "Mails" a six-digit code: a line "code for EMAIL (PURPOSE): CODE" in the log and on standard output. */
    JSONObject challenge(String email, String purpose) throws JSONException {
        if (!backend.emailReady) throw new Failure(503, "Email service is not configured.");
        String code = String.format(Locale.US, "%06d", backend.random.nextInt(1000000)), challenge = hex(16);
        challenges.put(challenge, new JSONObject().put("email", email).put("purpose", purpose).put("code", code)
                .put("expires", System.currentTimeMillis() + 600000));
        String line = "code for " + email + " (" + purpose + "): " + code;
        backend.log.add(line);
        System.out.println(line);
        return BackendServer.ok().put("challenge", challenge).put("message", "A six-digit code was sent to " + email + ".");
    }

    JSONObject signIn(JSONObject account) throws JSONException {
        String token = hex(32);
        sessions.put(token, account.getString("email"));
        return BackendServer.ok().put("token", token).put("user", user(account));
    }

    static JSONObject user(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.getLong("id")).put("name", account.getString("name")).put("email", account.getString("email"));
    }

    String hex(int bytes) {
        byte[] data = new byte[bytes];
        backend.random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format(Locale.US, "%02x", b));
        return text.toString();
    }
}
