// Stand-in for Media3's MediaController, which no reachable registry serves. buildAsync connects,
// in-process, to the session of the service its token names; player calls go to the session's
// player, and a custom command goes to the session only if its onConnect made it available.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Unlike Media3, player calls here go straight to the session's player: the controller's available
 * player commands are never checked, where Media3 ignores a call whose command is not available.
 */
public class MediaController implements Player {
    private final MediaSession session;
    private final MediaSession.ControllerInfo info;
    private final SessionCommands available;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Listeners hear of the session player's changes with this controller as the player. */
    private final Listener forward = new Listener() {
        @Override public void onEvents(Player player, Events events) {
            for (Listener listener : listeners) listener.onEvents(MediaController.this, events);
        }
    };
    /** Null once released, so later calls throw. */
    private Player player;

    private MediaController(MediaSession session, MediaSession.ControllerInfo info) {
        this.session = session;
        this.info = info;
        // The available session commands are read once here and fixed for the controller's life;
        // this stub's ConnectionResult can only accept, while Media3's callback can also reject a
        // controller.
        available = session.callback.onConnect(session, info).availableSessionCommands;
        player = session.player;
        player.addListener(forward);
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        /** As in Media3, the connection completes later, on the main looper. */
        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    MediaSession.ControllerInfo info = new MediaSession.ControllerInfo();
                    future.set(new MediaController(MediaSessionService.connect(context, token.service, info), info));
                } catch (Exception error) {
                    future.setException(error);
                }
            });
            return future;
        }
    }

    public static void releaseFuture(Future<? extends MediaController> future) {
        if (!future.cancel(false)) {
            try { future.get().release(); } catch (Exception ignored) {}
        }
    }

    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (player == null) throw new IllegalStateException("released");
        if (!available.contains(command)) return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        return session.callback.onCustomCommand(session, info, command, args);
    }

    /**
     * After release, this stub's getters and player calls fail on the null player. Media3 instead
     * ignores such calls, returns default values, and answers sendCustomCommand with a
     * session-disconnected result.
     */
    @Override
    public void release() {
        if (player != null) player.removeListener(forward);
        player = null;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
    @Override public MediaItem getMediaItemAt(int index) { return player.getMediaItemAt(index); }
    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
    @Override public int getCurrentMediaItemIndex() { return player.getCurrentMediaItemIndex(); }
    @Override public boolean hasNextMediaItem() { return player.hasNextMediaItem(); }
    @Override public boolean hasPreviousMediaItem() { return player.hasPreviousMediaItem(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public int getPlaybackState() { return player.getPlaybackState(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public boolean getShuffleModeEnabled() { return player.getShuffleModeEnabled(); }
    @Override public int getRepeatMode() { return player.getRepeatMode(); }
    @Override public PlaybackException getPlayerError() { return player.getPlayerError(); }
    @Override public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) { player.setMediaItems(items, startIndex, startPositionMs); }
    @Override public void addMediaItems(List<MediaItem> items) { player.addMediaItems(items); }
    @Override public void removeMediaItem(int index) { player.removeMediaItem(index); }
    @Override public void removeMediaItems(int fromIndex, int toIndex) { player.removeMediaItems(fromIndex, toIndex); }
    @Override public void moveMediaItem(int currentIndex, int newIndex) { player.moveMediaItem(currentIndex, newIndex); }
    @Override public void clearMediaItems() { player.clearMediaItems(); }
    @Override public void setShuffleModeEnabled(boolean enabled) { player.setShuffleModeEnabled(enabled); }
    @Override public void setRepeatMode(int repeatMode) { player.setRepeatMode(repeatMode); }
    @Override public void setPlaybackSpeed(float speed) { player.setPlaybackSpeed(speed); }
    @Override public void prepare() { player.prepare(); }
    @Override public void play() { player.play(); }
    @Override public void pause() { player.pause(); }
    @Override public void stop() { player.stop(); }
    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
    @Override public void seekTo(int mediaItemIndex, long positionMs) { player.seekTo(mediaItemIndex, positionMs); }
    @Override public void seekToNextMediaItem() { player.seekToNextMediaItem(); }
    @Override public void seekToPreviousMediaItem() { player.seekToPreviousMediaItem(); }
}
