// Stand-in for androidx.webkit's WebViewFeature, which no reachable registry serves: the stand-in
// WebViewCompat supports the message listener.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) { return WEB_MESSAGE_LISTENER.equals(feature); }
}
