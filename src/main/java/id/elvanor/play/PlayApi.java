/*
 * Sends JSON requests to the server at ORIGIN and returns the parsed JSON reply. A path must first
 * pass allowed, where the presence of a body selects the write or the read list; a body also makes
 * the request a POST. The stored token is sent as a bearer credential, and an optional account
 * fingerprint stops the request before it is sent if the token's fingerprint no longer matches.
 * Non-2xx replies become ApiException, carrying the server's message and code when it sends them.
 */
package id.elvanor.play;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PlayApi {
    // The elvanor.origin system property points the client at another server, such as a local one.
    static final String ORIGIN = System.getProperty("elvanor.origin", "https://app.example");

    static final class ApiException extends Exception {
        /**
         * Machine-readable code: the server's code when given, else HTTP_ plus the status, or
         * SESSION_CHANGED.
         */
        final String code;
        ApiException(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    static JSONObject request(Context context, String path, JSONObject body) throws Exception {
        return request(context, path, body, null);
    }

    static JSONObject request(Context context, String path, JSONObject body, String accountFingerprint) throws Exception {
        if (!allowed(path, body != null)) throw new Exception("Permintaan tidak diizinkan.");
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        // Redirects are not followed, so a 3xx reply falls outside 200 to 299 and is reported as
        // an error such as HTTP_302.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        // openConnection has not connected yet, so a fingerprint mismatch below sends nothing to
        // the server.
        String token = new SecureSession(context).get("token");
        // Refuse to send progress recorded under a different account.
        if (accountFingerprint != null && !VideoPolicy.fingerprint(token).equals(accountFingerprint)) {
            throw new ApiException("Akun berubah; progres video tetap tersimpan di perangkat.", "SESSION_CHANGED");
        }
        // An empty token sends the request without an Authorization header.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Replies of 400 and up are read from the error stream, which can be null when there
            // is no body.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The check runs before each write, so a reply over 2 MiB (2097152 bytes)
                        // fails without buffering past that size.
                        if (output.size() + read > 2 * 1024 * 1024) throw new Exception("Respons terlalu besar.");
                        output.write(buffer, 0, read);
                    }
                }
            }
            if (status < 200 || status >= 300) {
                // Defaults come first, for example 503 gives a generic message with the status and
                // code HTTP_503, then a JSON body's error and code replace them; a non-JSON body
                // keeps the defaults.
                String message = status == 404 && path.startsWith("/api/mobile/") ? "Penghubung Android belum dipasang di server." : "Layanan belum tersedia (" + status + ").";
                String code = "HTTP_" + status;
                try {
                    JSONObject error = new JSONObject(output.toString("UTF-8"));
                    message = error.optString("error", message);
                    code = error.optString("code", code);
                } catch (Exception ignored) {}
                // Only a 401 SESSION_EXPIRED from the account path clears the stored token,
                // passing the token this request sent so removal is tied to that value.
                if (status == 401 && path.equals("/api/mobile/account") && code.equals("SESSION_EXPIRED")) {
                    new SecureSession(context).removeIfMatches("token", token);
                }
                throw new ApiException(message, code);
            }
            // A success body that is not a JSON object makes this throw.
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * String.matches needs the whole path to match, so /api/news passes for reading but
     * /api/news?page=2 is refused; each id is 36 characters of lowercase hex and hyphens.
     */
    static boolean allowed(String path, boolean write) {
        if (path == null) return false;
        if (write) return path.matches("/api/(news/read|progress|progress/remove|favorite|follow|playlists|mobile/token|mobile/logout)");
        return path.matches("/api/(mobile/video/[a-f0-9-]{36}/[a-f0-9-]{36}|news|catalog|me|library|playlists|mobile/community|mobile/account|creators/[a-f0-9-]{36}|playlists/[a-f0-9-]{36})");
    }
}
