// Stand-in for androidx.webkit's WebMessageCompat, which no reachable registry serves: string
// messages only.
package androidx.webkit;

public class WebMessageCompat {
    public static final int TYPE_STRING = 0;

    private final String data;

    public WebMessageCompat(String data) { this.data = data; }

    public int getType() { return TYPE_STRING; }

    public String getData() { return data; }
}
