/*
 * Runs a Media3 session around one ExoPlayer, saves the current item's position in the "listening"
 * preferences and sends throttled progress reports to the account. Every player event runs tick,
 * which saves and, while audio plays, posts itself again a second later on the main looper; save
 * then passes the position to report. Network calls go through one single-thread worker, so
 * reports and account history removals run in the order they were queued. Controllers reach SLEEP,
 * VIDEO_PROGRESS and REMOVE_HISTORY through the session callback, which hands them to
 * onCustomCommand.
 */
package id.elvanor.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Media session service: it owns the audio player, keeps the device's listening positions, sends
 * progress to the account, and carries out the plugin's custom commands.
 */
public final class PlaybackService extends MediaSessionService {
    /**
     * Every connecting controller is granted these three actions; onCustomCommand answers any
     * other action with RESULT_ERROR_BAD_VALUE.
     */
    private static final SessionCommands COMMANDS = new SessionCommands.Builder()
        .add(new SessionCommand("SLEEP", Bundle.EMPTY))
        .add(new SessionCommand("REMOVE_HISTORY", Bundle.EMPTY))
        .add(new SessionCommand("VIDEO_PROGRESS", Bundle.EMPTY))
        .build();
    // A report that is not forced waits this long after the last one sent for its episode.
    private static final long REPORT_INTERVAL_MS = 15_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps an episode id to the elapsedRealtime of the last report queued for it. The entry is set
     * before sending, so a failed send still starts the 15-second wait.
     */
    private final Map<String, Long> reported = new HashMap<>();
    private ExoPlayer player;
    private MediaSession session;
    /**
     * Posted on the main looper by SLEEP; onDestroy removes it before the player is released,
     * because it calls the player.
     */
    private final Runnable sleep = () -> player.pause();
    /** Saves the current item after every change, and every second while audio plays. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            save();
            // onEvents also runs tick, so without this removal every player event would start
            // another one-second chain; removing first keeps at most one tick pending.
            main.removeCallbacks(this);
            // Pausing or stopping fires onEvents, and that run saves once and posts nothing, which
            // ends the chain.
            if (player.isPlaying()) main.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            // Any batch of player changes, such as play, pause or a new item, leads to one save.
            @Override public void onEvents(Player changed, Player.Events events) { tick.run(); }
        });
        session = new MediaSession.Builder(this, player).setCallback(new MediaSession.Callback() {
            @Override
            public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                // Every controller is accepted, with the three custom commands added to what it
                // may send.
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(COMMANDS).build();
            }

            @Override
            public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
                return PlaybackService.this.onCustomCommand(command.customAction, args);
            }
        }).build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // Both pending callbacks call the player, so they are removed before the player is
        // released below.
        main.removeCallbacks(tick);
        main.removeCallbacks(sleep);
        session.release();
        player.release();
        // shutdown lets tasks already queued run but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private ListenableFuture<SessionResult> onCustomCommand(String action, Bundle args) {
        switch (action) {
            case "SLEEP":
                // A new timer replaces the old one, and 0 only cancels.
                main.removeCallbacks(sleep);
                // The long literal keeps the product out of int range; 1 minute posts a pause
                // after 60000 ms. A missing minutes key reads as 0.
                if (args.getInt("minutes") > 0) main.postDelayed(sleep, args.getInt("minutes") * 60_000L);
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            case "VIDEO_PROGRESS":
                // Missing seconds or duration read as 0.0 and an absent ownerFingerprint stays
                // null; the report is throttled like any other unless force is set.
                report(args.getString("workId", ""), args.getString("episodeId", ""), args.getDouble("seconds"),
                    args.getDouble("duration"), args.getBoolean("force"), args.getString("ownerFingerprint"));
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            case "REMOVE_HISTORY":
                String episodeId = args.getString("episodeId", "");
                // These four keys are the ones save writes, and the device copy is cleared first,
                // even when the account call below later fails.
                getSharedPreferences("listening", MODE_PRIVATE).edit().remove(episodeId).remove(episodeId + ":duration")
                    .remove(episodeId + ":workId").remove(episodeId + ":updatedAt").apply();
                if (!args.getBoolean("account")) return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                SettableFuture<SessionResult> removed = SettableFuture.create();
                // Queued behind earlier reports on the single worker, so a report for this episode
                // that is already waiting is sent before the removal, not after it.
                worker.execute(() -> {
                    try {
                        PlayApi.request(this, "/api/progress/remove", new JSONObject().put("episodeId", episodeId));
                        removed.set(new SessionResult(SessionResult.RESULT_SUCCESS));
                    } catch (Exception error) {
                        // Any exception, including one from building the JSON, completes the
                        // future with an I/O error instead of leaving it pending.
                        removed.set(new SessionResult(SessionResult.RESULT_ERROR_IO));
                    }
                });
                return removed;
            default:
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE));
        }
    }

    /** Writes the current item under the listening keys that NativeVideoDialog.push writes. */
    private void save() {
        MediaItem item = player.getCurrentMediaItem();
        if (item == null) return;
        // The work id travels in the item's metadata extras; when there are none, an empty work id
        // is stored.
        String workId = item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", "");
        long position = player.getCurrentPosition();
        // An unknown duration is negative in Media3 and is stored as 0.
        long duration = Math.max(0, player.getDuration());
        // The media id key holds the position in ms, with :duration, :workId and :updatedAt beside
        // it; updatedAt is wall-clock time, unlike the elapsed clock the throttle uses.
        getSharedPreferences("listening", MODE_PRIVATE).edit()
            .putLong(item.mediaId, position)
            .putLong(item.mediaId + ":duration", duration)
            .putString(item.mediaId + ":workId", workId)
            .putLong(item.mediaId + ":updatedAt", System.currentTimeMillis())
            .apply();
        // Stopping or pausing is reported at once.
        report(workId, item.mediaId, position / 1000.0, duration / 1000.0, !player.isPlaying(), null);
    }

    /** Sends progress only while signed in; PlayApi refuses a video report from another account. */
    private void report(String workId, String episodeId, double seconds, double duration, boolean force, String ownerFingerprint) {
        // With no stored token nothing is queued and the throttle entry is left unchanged.
        if (new SecureSession(this).get("token").isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        Long last = reported.get(episodeId);
        // Example: with the last report at 10000 ms, one at 20000 ms is dropped because 10000 <
        // 15000, while one at 25000 ms goes out; forced reports skip this check.
        if (!force && last != null && now - last < REPORT_INTERVAL_MS) return;
        reported.put(episodeId, now);
        worker.execute(() -> {
            try {
                // The body is built on the worker from captured values, so the caller only queues
                // the task.
                JSONObject body = new JSONObject().put("workId", workId).put("episodeId", episodeId)
                    .put("seconds", seconds).put("duration", duration);
                PlayApi.request(this, "/api/progress", body, ownerFingerprint);
            } catch (Exception ignored) {
                // The position stays saved on the device, and the next report sends it again.
            }
        });
    }
}
