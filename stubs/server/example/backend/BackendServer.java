// Stand-in for the app's backend at https://app.example, which cannot be had here: a small working
// server on loopback with the endpoints the app names. Sign-in codes, tokens and progress live in
// memory; videos come from catalog.json beside this file. The browser sign-in step signs in one
// fixed listener.
package example.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    private static final String USER_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private final HttpServer server;
    private final JSONArray catalog;
    /** Sign-in code to its PKCE challenge, each code used once. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Token to user id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** User id to that user's progress by episode id. */
    private final Map<String, Map<String, JSONObject>> progress = new ConcurrentHashMap<>();

    /** Port 0 takes a free one. */
    public BackendServer(int port) throws Exception {
        try (InputStream input = BackendServer.class.getResourceAsStream("catalog.json")) {
            catalog = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static final class Reply extends Exception {
        final int status;
        Reply(int status, String message, String code) {
            super(new JSONObject(Map.of("error", message, "code", code)).toString());
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String text;
        try {
            Object reply = route(exchange);
            // Only the sign-in step answers with nothing but a redirect.
            status = reply == null ? 302 : 200;
            text = reply == null ? "" : reply.toString();
        } catch (Reply reply) {
            status = reply.status;
            text = reply.getMessage();
        } catch (Exception error) {
            status = 400;
            text = new JSONObject(Map.of("error", "Permintaan tidak valid.", "code", "BAD_REQUEST")).toString();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject body = method.equals("POST") ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (method.equals("GET") && path.equals("/api/mobile/authorize")) {
            String code = random();
            codes.put(code, query.get("challenge"));
            exchange.getResponseHeaders().set("Location", "ciplyplayapp://auth?code=" + code + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
            return null;
        }
        if (method.equals("POST") && path.equals("/api/mobile/token")) {
            String challenge = codes.remove(body.getString("code"));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getString("verifier").getBytes(StandardCharsets.US_ASCII));
            if (challenge == null || !challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest))) {
                throw new Reply(400, "Kode masuk tidak berlaku.", "INVALID_GRANT");
            }
            String issued = random();
            tokens.put(issued, USER_ID);
            return new JSONObject().put("accessToken", issued).put("user", user());
        }
        if (path.startsWith("/api/mobile/video/") && method.equals("GET")) {
            for (int index = 0; index < catalog.length(); index += 1) {
                JSONObject video = catalog.getJSONObject(index);
                if (path.equals("/api/mobile/video/" + video.getString("workId") + "/" + video.getString("episodeId"))) {
                    return new JSONObject().put("video", video);
                }
            }
            throw new Reply(404, "Video tidak ditemukan.", "NOT_FOUND");
        }
        String user = tokens.get(token);
        if (user == null) throw new Reply(401, "Sesi berakhir. Masuk lagi.", "SESSION_EXPIRED");
        Map<String, JSONObject> library = progress.computeIfAbsent(user, key -> new ConcurrentHashMap<>());
        if (method.equals("GET") && path.equals("/api/mobile/account")) return new JSONObject().put("user", user());
        if (method.equals("POST") && path.equals("/api/mobile/logout")) tokens.remove(token);
        else if (method.equals("POST") && path.equals("/api/progress")) {
            library.put(body.getString("episodeId"), new JSONObject().put("workId", body.getString("workId"))
                .put("episodeId", body.getString("episodeId")).put("seconds", body.getDouble("seconds"))
                .put("duration", body.getDouble("duration")).put("updatedAt", System.currentTimeMillis()));
        } else if (method.equals("POST") && path.equals("/api/progress/remove")) library.remove(body.getString("episodeId"));
        else if (method.equals("GET") && path.equals("/api/library")) return new JSONObject().put("items", new JSONArray(library.values()));
        else throw new Reply(404, "Tidak ditemukan.", "NOT_FOUND");
        return new JSONObject().put("ok", true);
    }

    private static JSONObject user() throws Exception {
        return new JSONObject().put("id", USER_ID).put("name", "Pendengar");
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
