package id.elvanor.play;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Rules of the video dialog: the page's origin, which messages it trusts, and what may leave the app.
 */
final class VideoPolicy {
    private VideoPolicy() {}

    static String origin(String packageName) {
        return "https://" + packageName;
    }

    static String fingerprint(String token) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", value));
            }
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static boolean trustedMessage(String origin, String sourceUri, boolean mainFrame) {
        // Embedded frames, such as the YouTube player, never speak for the page.
        return mainFrame && origin.equals(sourceUri);
    }

    static boolean progress(double seconds, double total) {
        // The same 0 to 86400 second bound as openVideo; the page may not know the total yet.
        return Double.isFinite(seconds) && seconds >= 0 && seconds <= 86400
            && (Double.isNaN(total) || total >= 0 && total <= 86400);
    }

    static String scriptJson(String json) {
        // These are escaped as JSON allows, so the text cannot end the inline script or a line in it.
        return json.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    static boolean external(String url) {
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    static boolean reference(String id) {
        return id.matches("[a-f0-9-]{36}");
    }

    static boolean youtube(String id) {
        return id.matches("[A-Za-z0-9_-]{11}");
    }
}
