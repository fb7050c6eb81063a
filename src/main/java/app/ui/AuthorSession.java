/*
 * Handles account calls to a configurable HTTPS backend: it builds account-api.php requests,
 * attaches a bearer token when one is stored, parses the JSON reply and keeps any token the reply
 * carries. Tokens are saved in the author_session preferences under a key derived from the backend
 * URL, so each backend gets its own slot. They are encrypted with an AES-GCM key held in the
 * Android keystore. request calls loadToken before sending and storeToken when a reply has a
 * token. A 401 reply, or a stored value that cannot be decrypted, clears the token.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorSession {
    /**
     * A single worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keystore alias of the AES key. If it changes, a new key is generated, older stored tokens
     * fail to decrypt, and loadToken clears them.
     */
    private static final String ALIAS = "cydenor-author-token-v1";
    public final Context appContext;
    public final String baseUrl;
    public final String tokenKey;

    public AuthorSession(Context context) {
        // Keeping the application context means the session never holds on to an Activity.
        appContext = context.getApplicationContext();
        final SharedPreferences p = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String backend = p.getString("backend", "https://library.example/");
        baseUrl = backend.endsWith("/") ? backend : backend + "/";
        // The preference key includes a hash of baseUrl, so after switching backends lookups go to
        // a different slot and find no token.
        tokenKey = "token_" + BookDatabase.hashId(0L, baseUrl);
    }

    /** Posts an event ping on the background executor; no authentication is sent. */
    public static void sendEvent(Context context, long id, String kind) {
        final Context appContext = context.getApplicationContext();
        // The ping is only queued, so the caller returns at once and never sees the result.
        executor.execute(new EventPingTask(appContext, id, kind));
    }

    /**
     * Reads the whole stream into memory as UTF-8 text and closes it on every path. A null stream
     * yields "". If the total would pass max bytes, it throws before writing the chunk that would
     * overflow.
     */
    public static String readLimited(InputStream in, int max) throws IOException {
        if (in == null) return "";
        try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int count;
            while ((count = source.read(buf)) != -1) {
                if (out.size() + count > max) throw new IOException("Server response is too large.");
                out.write(buf, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Returns the keystore AES key for GCM without padding. The key is generated on the first call
     * and reused afterwards; the key material stays inside AndroidKeyStore.
     */
    public static SecretKey key() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has to be loaded, with a null parameter, before any alias query.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            gen.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    }
    public final void clearToken() {
        appContext.getSharedPreferences("author_session", Context.MODE_PRIVATE).edit().remove(tokenKey).apply();
    }

    /**
     * Sends a GET when post is null and otherwise a POST with a JSON body. It returns the parsed
     * reply only for 2xx statuses; every other outcome throws IOException.
     */
    public final JSONObject request(String action, JSONObject post) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        URL url = new URL(baseUrl + "account-api.php?action=" + URLEncoder.encode(action, "UTF-8"));
        // Plain HTTP and URLs with embedded user info are rejected before any connection is
        // opened, so the token is never sent over them.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null)
            throw new IOException("Accounts require an HTTPS backend.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx status reaches the check below and fails instead of
        // being sent on to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("X-Cydenor-Client", "android");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "CydenorBooks-Android/1.6.3");
        final String token = loadToken();
        // The Authorization header is added only when a stored token was found and decrypted.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (post != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] data = post.toString().getBytes(StandardCharsets.UTF_8);
                // A fixed-length body sends an exact Content-Length and avoids buffering the whole
                // request in the connection.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new IOException("Account endpoint redirected. Check the configured backend folder.");
            // For statuses of 400 and above the error stream is read so the server's JSON error
            // can be shown. A null error stream becomes "", which fails to parse and ends up as
            // the "not installed" IOException.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The response is capped at 16 MiB, which is 16,777,216 bytes.
            String raw = readLimited(stream, 16 * 1024 * 1024);
            final JSONObject response;
            try {
                response = new JSONObject(raw);
            } catch (JSONException e) {
                throw new IOException("Account API is not installed yet. Upload the v1.3.0 backend first.");
            }
            // A non-2xx status throws with the server's "error" text when there is one, or for
            // example "Server request failed (500)." otherwise.
            if (status < 200 || status >= 300) {
                // On 401 the stored token is dropped, so the next request goes out without one.
                if (status == 401) clearToken();
                throw new IOException(response.optString("error", "Server request failed (" + status +")."));
            }
            // A token in a successful reply replaces the stored one. storeToken throws if the
            // token is not 64 lowercase hex characters.
            if (response.has("token")) storeToken(response.getString("token"));
            return response;
        } finally {
            // The connection is released on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }

    /**
     * Synchronized together with loadToken so a read never sees a half-written value. The token is
     * encrypted and stored as "base64(IV):base64(ciphertext)", and commit writes it synchronously
     * before returning.
     */
    public final synchronized void storeToken(String token) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, IOException {
        if (!token.matches("[a-f0-9]{64}")) throw new IOException("Invalid sign-in response.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one; it is read back with getIV and
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] data = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        appContext.getSharedPreferences("author_session", Context.MODE_PRIVATE).edit()
                .putString(tokenKey, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP))
               .commit();
    }

    /**
     * Returns "" when no token is stored. Any failure clears the entry and also returns "": a
     * value with no colon, a bad Base64 string, a failed GCM tag check or a missing key.
     */
    public final synchronized String loadToken() {
        try {
            String v = appContext.getSharedPreferences("author_session", Context.MODE_PRIVATE).getString(tokenKey, "");
            if (v.isEmpty()) return "";
            String[] p = v.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length has to match the one used by the encrypting cipher, or
            // doFinal fails.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            clearToken(); return "";
        }
    }
}
