// Stand-in for androidx.webkit's WebViewCompat, which no reachable registry serves: it keeps each
// WebView's message listeners with their allowed origins. No JavaScript runs here, so postFromPage
// is the page's part: what a frame's injected object's postMessage would deliver.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private record Registration(Set<String> allowedOrigins, WebMessageListener listener) {}

    private static final Map<WebView, Map<String, Registration>> LISTENERS = new WeakHashMap<>();

    private WebViewCompat() {}

    public static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        LISTENERS.computeIfAbsent(view, key -> new HashMap<>()).put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    public static void removeWebMessageListener(WebView view, String jsObjectName) {
        Map<String, Registration> named = LISTENERS.get(view);
        if (named != null) named.remove(jsObjectName);
    }

    /** The object is injected only into frames of an allowed origin; elsewhere nothing arrives. */
    public static boolean postFromPage(WebView view, String jsObjectName, String message, String sourceOrigin, boolean mainFrame) {
        Registration registration = LISTENERS.getOrDefault(view, Map.of()).get(jsObjectName);
        if (registration == null || !registration.allowedOrigins().contains(sourceOrigin)) return false;
        registration.listener().onPostMessage(view, new WebMessageCompat(message), Uri.parse(sourceOrigin), mainFrame, null);
        return true;
    }
}
