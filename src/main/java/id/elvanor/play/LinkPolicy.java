/*
 * Returns the path of an https app.example link to a show, playlist or creator id, or "" for any
 * other URL.
 */
package id.elvanor.play;

import android.net.Uri;

/**
 * The app links, https://app.example/show|playlist|creator/<id>, the same paths share makes.
 */
final class LinkPolicy {
    private LinkPolicy() {}

    static String path(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // matches() must cover the whole path, so an extra segment such as /edit fails; the query
        // and fragment are never checked.
        boolean link = "https".equals(uri.getScheme()) && "app.example".equals(uri.getHost())
            && path != null && path.matches("/(?:show|playlist|creator)/[a-f0-9-]{36}");
        return link ? path : "";
    }
}
