// Stand-in for Media3's SessionToken, which no reachable registry serves: it names the session's
// service.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName service;

    public SessionToken(Context context, ComponentName service) { this.service = service; }
}
