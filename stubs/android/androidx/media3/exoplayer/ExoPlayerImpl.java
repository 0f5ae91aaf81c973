// Stand-in for Media3's player engine, which no reachable registry serves. It decodes nothing: it
// keeps the queue, the current index, a position that advances on the Android clock while playing
// (times the speed), the play, pause, prepare and stop states, shuffle and repeat, and tells its
// listeners of each change. Durations stay unknown, so an item never ends on its own.
package androidx.media3.exoplayer;

import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    /** Item indices in playback order: in sequence, or shuffled with the current item first. */
    private List<Integer> order = new ArrayList<>();
    private boolean shuffled;
    private boolean shuffle;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int repeat = REPEAT_MODE_OFF;
    private int index;
    private float speed = 1f;
    /** The position at the clock time since; it advances from there while playing. */
    private long position;
    private long since;

    /** Every change settles the position first, then re-derives the state and tells the listeners. */
    private void update(Runnable change) {
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        change.run();
        if (state != STATE_IDLE) state = items.isEmpty() ? STATE_ENDED : STATE_READY;
        if (shuffle != shuffled || order.size() != items.size()) {
            shuffled = shuffle;
            order = new ArrayList<>();
            for (int item = 0; item < items.size(); item++) if (item != index || !shuffle) order.add(item);
            if (shuffle && !items.isEmpty()) {
                Collections.shuffle(order);
                order.add(0, index);
            }
        }
        for (Listener listener : listeners) listener.onEvents(this, new Events());
    }

    /** The item delta steps away in playback order, wrapping only with repeat all; -1 for none. */
    private int step(int delta) {
        int at = order.indexOf(index) + delta;
        if (at < 0 || at >= order.size()) {
            if (repeat != REPEAT_MODE_ALL || order.isEmpty()) return -1;
            at = (at + order.size()) % order.size();
        }
        return order.get(at);
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(index); }
    @Override public MediaItem getMediaItemAt(int index) { return items.get(index); }
    @Override public int getMediaItemCount() { return items.size(); }
    @Override public int getCurrentMediaItemIndex() { return index; }
    @Override public boolean hasNextMediaItem() { return step(1) >= 0; }
    @Override public boolean hasPreviousMediaItem() { return step(-1) >= 0; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public int getPlaybackState() { return state; }

    @Override
    public long getCurrentPosition() {
        return isPlaying() ? position + (long) ((SystemClock.elapsedRealtime() - since) * speed) : position;
    }

    /** Media3's C.TIME_UNSET: nothing is decoded, so no duration is known. */
    @Override public long getDuration() { return Long.MIN_VALUE + 1; }
    @Override public boolean getShuffleModeEnabled() { return shuffle; }
    @Override public int getRepeatMode() { return repeat; }
    @Override public PlaybackException getPlayerError() { return null; }

    @Override
    public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        update(() -> {
            this.items.clear();
            this.items.addAll(items);
            index = startIndex;
            position = startPositionMs;
        });
    }

    @Override public void addMediaItems(List<MediaItem> items) { update(() -> this.items.addAll(items)); }
    @Override public void removeMediaItem(int index) { removeMediaItems(index, index + 1); }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        update(() -> {
            items.subList(fromIndex, toIndex).clear();
            if (index >= toIndex) index -= toIndex - fromIndex;
            else if (index >= fromIndex) {
                // The item after the removed ones takes the current place, from its start.
                index = Math.max(0, Math.min(fromIndex, items.size() - 1));
                position = 0;
            }
        });
    }

    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
        update(() -> {
            items.add(newIndex, items.remove(currentIndex));
            if (index == currentIndex) index = newIndex;
            else if (currentIndex < index && newIndex >= index) index -= 1;
            else if (currentIndex > index && newIndex <= index) index += 1;
        });
    }

    @Override
    public void clearMediaItems() {
        update(() -> {
            items.clear();
            index = 0;
            position = 0;
        });
    }

    @Override public void setShuffleModeEnabled(boolean enabled) { update(() -> shuffle = enabled); }
    @Override public void setRepeatMode(int repeatMode) { update(() -> repeat = repeatMode); }
    @Override public void setPlaybackSpeed(float speed) { update(() -> this.speed = speed); }
    @Override public void prepare() { update(() -> { if (state == STATE_IDLE) state = STATE_BUFFERING; }); }
    @Override public void play() { update(() -> playWhenReady = true); }
    @Override public void pause() { update(() -> playWhenReady = false); }
    @Override public void stop() { update(() -> state = STATE_IDLE); }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        update(() -> {
            index = mediaItemIndex;
            position = Math.max(0, positionMs);
        });
    }

    @Override
    public void seekToNextMediaItem() {
        int next = step(1);
        if (next >= 0) seekTo(next, 0);
    }

    @Override
    public void seekToPreviousMediaItem() {
        int previous = step(-1);
        if (previous >= 0) seekTo(previous, 0);
    }
}
