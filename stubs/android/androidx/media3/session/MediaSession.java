// Stand-in for Media3's MediaSession, which no reachable registry serves: a player with the callback
// that accepts controllers and carries out their custom commands.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.Player;

import com.google.common.util.concurrent.ListenableFuture;

public class MediaSession {
    final Player player;
    final Callback callback;

    private MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public Player getPlayer() { return player; }

    /**
     * Does nothing in this stub; Media3's release disconnects the session's controllers, though
     * neither releases the player.
     */
    public void release() {}

    public static final class ControllerInfo {
        ControllerInfo() {}
    }

    public interface Callback {
        ConnectionResult onConnect(MediaSession session, ControllerInfo controller);

        ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller, SessionCommand customCommand, Bundle args);
    }

    public static final class ConnectionResult {
        final SessionCommands availableSessionCommands;

        private ConnectionResult(SessionCommands availableSessionCommands) { this.availableSessionCommands = availableSessionCommands; }

        public static final class AcceptedResultBuilder {
            private SessionCommands commands = new SessionCommands.Builder().build();

            public AcceptedResultBuilder(MediaSession session) {}

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) { this.commands = commands; return this; }

            public ConnectionResult build() { return new ConnectionResult(commands); }
        }
    }

    public static final class Builder {
        private final Player player;
        private Callback callback;

        public Builder(Context context, Player player) { this.player = player; }

        /**
         * Without this call the callback stays null here, where Media3 falls back to a default
         * callback that accepts every controller.
         */
        public Builder setCallback(Callback callback) { this.callback = callback; return this; }

        public MediaSession build() { return new MediaSession(player, callback); }
    }
}
