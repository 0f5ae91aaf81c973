// Stand-in for Media3's SessionCommands, which no reachable registry serves: the custom commands a
// session makes available to a controller.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

public final class SessionCommands {
    private final Set<String> actions;

    private SessionCommands(Set<String> actions) { this.actions = actions; }

    public boolean contains(SessionCommand command) { return actions.contains(command.customAction); }

    public static final class Builder {
        private final Set<String> actions = new HashSet<>();

        public Builder add(SessionCommand command) { actions.add(command.customAction); return this; }

        public SessionCommands build() { return new SessionCommands(new HashSet<>(actions)); }
    }
}
