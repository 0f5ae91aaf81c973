// Stand-in for androidx.webkit's JavaScriptReplyProxy, which no reachable registry serves; the app
// sends no replies, so it has no members.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {}
