// Stand-in for Media3's SessionCommand, which no reachable registry serves: custom commands only,
// known by their action.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;

    public SessionCommand(String action, Bundle extras) { customAction = action; }
}
