// Stand-in for Media3's Player, which no reachable registry serves: the members this app calls, with
// Media3's constant values.
package androidx.media3.common;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    interface Listener {
        default void onEvents(Player player, Events events) {}
    }

    /** Media3 names the changes in a batch; the stand-in reports each change on its own. */
    final class Events {}

    void addListener(Listener listener);
    void removeListener(Listener listener);
    MediaItem getCurrentMediaItem();
    MediaItem getMediaItemAt(int index);
    int getMediaItemCount();
    int getCurrentMediaItemIndex();
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    boolean isPlaying();
    int getPlaybackState();
    long getCurrentPosition();
    long getDuration();
    boolean getShuffleModeEnabled();
    int getRepeatMode();
    PlaybackException getPlayerError();
    void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs);
    void addMediaItems(List<MediaItem> items);
    void removeMediaItem(int index);
    void removeMediaItems(int fromIndex, int toIndex);
    void moveMediaItem(int currentIndex, int newIndex);
    void clearMediaItems();
    void setShuffleModeEnabled(boolean enabled);
    void setRepeatMode(int repeatMode);
    void setPlaybackSpeed(float speed);
    void prepare();
    void play();
    void pause();
    void stop();
    void release();
    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
}
