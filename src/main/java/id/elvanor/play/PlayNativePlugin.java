/*
 * Connects the web layer to a media3 MediaController bound to PlaybackService and adds browser
 * login, deep links, a video dialog, device history and queue editing. Player calls and the fields
 * they share (player, videoDialog, loginError, pendingLink, videoEpoch, videoOpening) are used on
 * the main looper through the main handler, while network requests and preference reads run on one
 * worker thread. load starts the controller connection asynchronously, so any method that needs
 * the player rejects or returns early until player is set. State goes back to the web layer
 * through resolved calls and through the events "playback", "account", "deepLink" and
 * "videoClosed".
 */
package id.elvanor.play;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "PlayNative")
public class PlayNativePlugin extends Plugin {
  /**
   * Main-looper handler: every MediaController call and every write to the shared fields is posted
   * here, and handleOnDestroy removes whatever is still queued.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single worker thread, so network requests and preference reads run one at a time in the order
   * they were submitted; it is shut down in handleOnDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Kept so handleOnDestroy can release the controller connection, whether or not it finished
   * connecting.
   */
  private ListenableFuture<MediaController> future;
  /**
   * Stays null until the controller future completes successfully; each player-dependent method
   * checks for null first.
   */
  private MediaController player;
  private NativeVideoDialog videoDialog;
  /**
   * Last login or setup failure. The state method returns it once and then resets it to empty.
   */
  private String loginError = "";
  /**
   * True while an openVideo call is between its main-thread check and its final main-thread step,
   * so a second call is rejected instead of opening a second dialog.
   */
  private boolean videoOpening = false;
  /**
   * Incremented for each dialog opened. A dialog's close callback compares the value it captured,
   * so a closed, replaced dialog cannot clear the newer videoDialog or emit videoClosed.
   */
  private int videoEpoch = 0;
  /**
   * Deep-link path waiting to be fetched through consumeLink; empty means none is pending.
   */
  private String pendingLink = "";

  /**
   * Reposts itself every 1000 ms, so the web layer gets a "playback" event each second even when
   * the player raises no events. It is first posted after the controller connects and is stopped
   * by removeCallbacksAndMessages on destroy.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      emit();
      main.postDelayed(this, 1000);
    }
  };

  @Override
  public void load() {
    // The builder, its listener executor and the intent handlers all run on the main looper, so
    // player, loginError and pendingLink are only touched from that thread.
    main.post(() -> {
      future = new MediaController.Builder(getContext(), new SessionToken(getContext(), new ComponentName(getContext(), PlaybackService.class))).buildAsync();
      future.addListener(() -> {
        try {
          player = future.get();
          player.addListener(new Player.Listener() {
            @Override public void onEvents(Player changed, Player.Events events) {
              // Once audio starts playing, any open video dialog is paused, so audio and video do
              // not play together.
              if (videoDialog != null && changed.isPlaying()) videoDialog.pause();
              emit();
            }
          });
          main.post(tick);
        } catch (Exception error) {
          // On failure player stays null and the message waits in loginError for the next state
          // call.
          loginError = "Pemutar belum dapat disiapkan.";
        }
      }, ContextCompat.getMainExecutor(getContext()));
      // handleLink runs first and clears the intent data only when LinkPolicy accepts the URI. Any
      // other URI still reaches handleCallback, which checks it for a login callback.
      handleLink(getActivity().getIntent());
      handleCallback(getActivity().getIntent());
    });
  }

  /**
   * Does nothing before the controller connects, so the tick and listener can call it at any time.
   */
  private void emit() {
    if (player == null) return;
    notifyListeners("playback", snapshot());
  }

  /**
   * Builds the playback state; before connection it returns only ready=false. Times are converted
   * from milliseconds to seconds (for example 90500 ms becomes 90.5). Duration is clamped at 0
   * because media3 reports an unknown duration as a negative value.
   */
  private JSObject snapshot() {
    JSObject state = new JSObject();
    if (player == null) { state.put("ready", false); return state; }
    MediaItem item = player.getCurrentMediaItem();
    state.put("ready", true);
    state.put("playing", player.isPlaying());
    state.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING);
    state.put("position", player.getCurrentPosition() / 1000.0);
    state.put("duration", Math.max(0, player.getDuration()) / 1000.0);
    state.put("index", player.getCurrentMediaItemIndex());
    state.put("count", player.getMediaItemCount());
    state.put("hasNext", player.hasNextMediaItem());
    state.put("hasPrevious", player.hasPreviousMediaItem());
    state.put("shuffle", player.getShuffleModeEnabled());
    // Maps media3 repeat modes to "one", "all" or "off"; any other value also reads as "off".
    state.put("repeat", player.getRepeatMode() == Player.REPEAT_MODE_ONE ? "one" : player.getRepeatMode() == Player.REPEAT_MODE_ALL ? "all" : "off");
    state.put("episodeId", item == null ? "" : item.mediaId);
    state.put("title", item == null ? "" : String.valueOf(item.mediaMetadata.title));
    state.put("creator", item == null ? "" : String.valueOf(item.mediaMetadata.artist));
    // workId comes from the metadata extras written in mediaItems; items without extras report an
    // empty string.
    state.put("workId", item == null || item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", ""));
    // Any player error is reported as one fixed message rather than the error's own text.
    state.put("error", player.getPlayerError() != null ? "Audio belum dapat diputar. Periksa koneksi dan akses episode." : "");
    return state;
  }

  @PluginMethod
  public void state(PluginCall call) {
    main.post(() -> {
      JSObject state = snapshot();
      state.put("loggedIn", !new SecureSession(getContext()).get("token").isEmpty());
      state.put("loginError", loginError);
      loginError = "";
      call.resolve(state);
    });
  }

  @PluginMethod
  public void history(PluginCall call) {
    // Preference reads run on the worker thread rather than main.
    worker.execute(() -> {
      try {
        SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
        JSArray items = new JSArray();
        // The "listening" file stores each episode's position in milliseconds under its bare id,
        // with companion keys suffixed ":workId", ":duration" and ":updatedAt".
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
          String episodeId = entry.getKey();
          // The 36-character pattern has no ':' in its class, so companion keys are skipped and
          // only the position entries become items. Entries whose value is not a Long are skipped
          // as well.
          if (!episodeId.matches("[a-f0-9-]{36}") || !(entry.getValue() instanceof Long)) continue;
          long milliseconds = (Long) entry.getValue();
          if (milliseconds < 0) continue;
          JSObject item = new JSObject();
          item.put("episodeId", episodeId);
          item.put("workId", preferences.getString(episodeId + ":workId", ""));
          // For example, a stored 125000 with a duration of 600000 yields seconds 125.0 and
          // duration 600.0.
          item.put("seconds", milliseconds / 1000.0);
          item.put("duration", preferences.getLong(episodeId + ":duration", 0) / 1000.0);
          item.put("updatedAt", preferences.getLong(episodeId + ":updatedAt", 0));
          items.put(item);
        }
        call.resolve(new JSObject().put("items", items));
      } catch (Exception error) {
        call.reject("Riwayat perangkat belum dapat dibaca.");
      }
    });
  }

  @PluginMethod
  public void removeHistory(PluginCall call) {
    main.post(() -> {
      try {
        if (player == null) throw new Exception("Pemutar belum siap.");
        String episodeId = call.getString("episodeId", "");
        if (!episodeId.matches("[a-f0-9-]{36}")) throw new Exception("Episode tidak valid.");
        Bundle options = new Bundle();
        options.putString("episodeId", episodeId);
        // getBoolean can return null; Boolean.TRUE.equals maps both null and false to false.
        options.putBoolean("account", Boolean.TRUE.equals(call.getBoolean("account", false)));
        ListenableFuture<SessionResult> result = player.sendCustomCommand(new SessionCommand("REMOVE_HISTORY", Bundle.EMPTY), options);
        result.addListener(() -> {
          try {
            if (result.get().resultCode != SessionResult.RESULT_SUCCESS) {
              throw new Exception("Riwayat belum dihapus. Periksa koneksi lalu coba lagi.");
            }
            call.resolve();
          } catch (Exception error) {
            call.reject("Riwayat belum dihapus. Periksa koneksi lalu coba lagi.");
          }
        }, ContextCompat.getMainExecutor(getContext()));
      } catch (Exception error) {
        // Messages from the readiness and validation checks reach the web layer unchanged.
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void openVideo(PluginCall call) {
    String workId = call.getString("workId", "");
    String episodeId = call.getString("episodeId", "");
    Double requested = call.getDouble("positionSeconds");
    if (!VideoPolicy.reference(workId) || !VideoPolicy.reference(episodeId) || requested != null &&
      (!Double.isFinite(requested) || requested < 0 || requested > 86400)) {
      call.reject("Referensi video tidak valid.");
      return;
    }
    main.post(() -> {
      if (videoOpening) { call.reject("Video sedang disiapkan."); return; }
      videoOpening = true;
      worker.execute(() -> {
        try {
          JSONObject result = PlayApi.request(getContext(), "/api/mobile/video/" + workId + "/" + episodeId, null);
          JSONObject video = result.getJSONObject("video");
          // The server response must echo the same workId and episodeId and carry a youtubeId that
          // VideoPolicy accepts; otherwise the call is rejected.
          if (!workId.equals(video.getString("workId")) || !episodeId.equals(video.getString("episodeId")) || !VideoPolicy.youtube(video.getString("youtubeId"))) {
            throw new Exception("Referensi video tidak cocok.");
          }
          main.post(() -> {
            try {
              // Checked again after the network round trip, because the activity may have started
              // finishing in the meantime.
              if (player == null || getActivity().isFinishing()) throw new Exception("Pemutar belum siap.");
              // Incremented before the old dialog is closed, so the old dialog's close callback
              // sees a stale epoch and returns early.
              final int epoch = ++videoEpoch;
              if (videoDialog != null) videoDialog.close();
              SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
              // ResumePosition.choose takes the stored position and duration in milliseconds plus
              // the optional requested seconds. Its result is divided by 1000 because the dialog
              // takes seconds.
              double selected = ResumePosition.choose(preferences.getLong(episodeId, 0),
                preferences.getLong(episodeId + ":duration", 0), requested) / 1000.0;
              NativeVideoDialog dialog = new NativeVideoDialog(getActivity(), player, video, selected, () -> {
                // Only the most recently opened dialog may report its closing.
                if (epoch != videoEpoch) return;
                videoDialog = null;
                // Passing true asks Capacitor to keep the event until a listener takes it.
                notifyListeners("videoClosed", new JSObject().put("episodeId", episodeId), true);
              });
              // Audio is paused before the dialog opens, so only the video plays.
              player.pause();
              videoDialog = dialog;
              dialog.show();
              call.resolve();
            } catch (Exception error) { call.reject(error.getMessage()); } finally { videoOpening = false; }
          });
        } catch (Exception error) {
          // A failed fetch or mismatch resets the busy flag on main, where it is read. If the
          // exception has no message, a fixed fallback message is used.
          main.post(() -> { videoOpening = false; call.reject(error.getMessage() == null ? "Video belum dapat disiapkan." : error.getMessage()); });
        }
      });
    });
  }

  /**
   * The dialog follows the activity lifecycle: it is paused and resumed together with the host
   * activity.
   */
  @Override protected void handleOnPause() { if (videoDialog != null) videoDialog.pause(); }
  @Override protected void handleOnResume() { if (videoDialog != null) videoDialog.resume(); }

  @PluginMethod
  public void request(PluginCall call) {
    String path = call.getString("path");
    JSObject body = call.getObject("data");
    worker.execute(() -> {
      try {
        call.resolve(new JSObject(PlayApi.request(getContext(), path, body).toString()));
      } catch (Exception error) {
        call.reject(error.getMessage(), error instanceof PlayApi.ApiException ? ((PlayApi.ApiException) error).code : "NETWORK_ERROR");
      }
    });
  }

  /**
   * Converts the web queue into MediaItems. The queue must hold between 1 and 200 entries.
   * getJSONObject and getString throw when an entry or field is missing, and that message becomes
   * the rejection.
   */
  private ArrayList<MediaItem> mediaItems(JSArray queue) throws Exception {
    if (queue == null || queue.length() == 0 || queue.length() > 200) throw new Exception("Antrean tidak valid.");
    ArrayList<MediaItem> items = new ArrayList<>();
    HashSet<String> seen = new HashSet<>();
    for (int index = 0; index < queue.length(); index += 1) {
      JSONObject episode = queue.getJSONObject(index);
      String assetId = episode.getString("assetId");
      String episodeId = episode.getString("id");
      String workId = episode.getString("workId");
      // HashSet.add returns false for a key seen before, so two entries with the same QueuePolicy
      // key reject the whole queue.
      if (!seen.add(QueuePolicy.key(workId, episodeId, assetId))) throw new Exception("Episode ganda dalam antrean.");
      Bundle extras = new Bundle();
      extras.putString("workId", workId);
      MediaMetadata metadata = new MediaMetadata.Builder()
        .setTitle(episode.optString("title"))
        .setArtist(episode.optString("creator"))
        .setAlbumTitle(episode.optString("workTitle"))
        .setExtras(extras)
        .build();
      // mediaId holds the episode id and the extras hold workId, which together form the key used
      // by itemKey.
      items.add(new MediaItem.Builder().setMediaId(episodeId).setUri("https://app.example/api/assets/" + assetId).setMediaMetadata(metadata).build());
    }
    return items;
  }

  /**
   * Key used to match queue items, for example "w1:e1". An item without extras becomes ":e1".
   */
  private String itemKey(MediaItem item) {
    String workId = item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", "");
    return workId + ":" + item.mediaId;
  }

  /**
   * Linear scan over the live queue; returns -1 when no item matches. Callers must already have
   * checked that player is not null.
   */
  private int queueIndex(String workId, String episodeId) {
    for (int index = 0; index < player.getMediaItemCount(); index += 1) {
      if (itemKey(player.getMediaItemAt(index)).equals(workId + ":" + episodeId)) return index;
    }
    return -1;
  }

  private JSObject queueSnapshot() {
    JSArray items = new JSArray();
    for (int index = 0; index < player.getMediaItemCount(); index += 1) {
      MediaItem item = player.getMediaItemAt(index);
      JSObject entry = new JSObject();
      entry.put("episodeId", item.mediaId);
      entry.put("title", String.valueOf(item.mediaMetadata.title));
      entry.put("workTitle", String.valueOf(item.mediaMetadata.albumTitle));
      entry.put("workId", item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", ""));
      items.put(entry);
    }
    // protectedIndex is -1 when the player is idle and the current index otherwise, matching the
    // rule in queueChange that keeps the current item unless the player is idle.
    return new JSObject().put("items", items)
      .put("index", player.getCurrentMediaItemIndex())
      .put("protectedIndex", player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentMediaItemIndex())
      .put("shuffle", player.getShuffleModeEnabled())
      .put("repeat", player.getRepeatMode() == Player.REPEAT_MODE_ONE ? "one" : player.getRepeatMode() == Player.REPEAT_MODE_ALL ? "all" : "off");
  }

  @PluginMethod
  public void queue(PluginCall call) {
    main.post(() -> {
      try {
        if (player == null) throw new Exception("Pemutar belum siap.");
        call.resolve(queueSnapshot());
      } catch (Exception error) { call.reject(error.getMessage()); }
    });
  }

  @PluginMethod
  public void queueChange(PluginCall call) {
    main.post(() -> {
      try {
        if (player == null) throw new Exception("Pemutar belum siap.");
        String action = call.getString("action", "");
        int added = 0;
        if (action.equals("append")) {
          // Appends only the incoming items whose keys QueuePolicy.additions reports as not yet
          // present. It returns indexes into incoming, so existing items are never duplicated or
          // reordered.
          ArrayList<MediaItem> incoming = mediaItems(call.getArray("items"));
          ArrayList<MediaItem> missing = new ArrayList<>();
          ArrayList<String> present = new ArrayList<>();
          ArrayList<String> requested = new ArrayList<>();
          for (int index = 0; index < player.getMediaItemCount(); index += 1) present.add(itemKey(player.getMediaItemAt(index)));
          for (MediaItem item : incoming) requested.add(itemKey(item));
          for (int addition : QueuePolicy.additions(present, requested)) missing.add(incoming.get(addition));
          added = missing.size();
          if (!missing.isEmpty()) {
            // If the queue was empty, the player is paused before the first items go in.
            if (player.getMediaItemCount() == 0) player.pause();
            player.addMediaItems(missing);
          }
        } else if (action.equals("clear")) {
          // When idle, the whole queue is cleared. Otherwise only the current item is kept: for 5
          // items with current 2, removing [3,5) first leaves index 2 valid, and removing [0,2)
          // then leaves just that one item.
          if (player.getPlaybackState() == Player.STATE_IDLE) player.clearMediaItems();
          else {
            // Keep only the item that is currently loaded.
            int current = player.getCurrentMediaItemIndex();
            if (current >= 0) {
              player.removeMediaItems(current + 1, player.getMediaItemCount());
              player.removeMediaItems(0, current);
            }
          }
        } else if (action.equals("shuffle")) {
          player.setShuffleModeEnabled(Boolean.TRUE.equals(call.getBoolean("enabled", false)));
        } else if (action.equals("repeat")) {
          player.setRepeatMode(QueuePolicy.repeat(call.getString("mode", "")));
        } else {
          // The remaining actions locate their item by workId and episodeId. A miss means the
          // queue changed after the web layer last read it.
          int index = queueIndex(call.getString("workId", ""), call.getString("episodeId", ""));
          if (index < 0) throw new Exception("Antrean berubah. Muat ulang antrean.");
          if (action.equals("remove")) {
            // The loaded item cannot be removed while the player is active; in the idle state any
            // item can be removed.
            if (index == player.getCurrentMediaItemIndex() && player.getPlaybackState() != Player.STATE_IDLE) throw new Exception("Episode yang dipilih tetap dipertahankan.");
            player.removeMediaItem(index);
          } else if (action.equals("move")) {
            int direction = call.getInt("delta", 0);
            int target = index + direction;
            // Only one step at a time is allowed. For example, index 0 with delta -1 gives target
            // -1, which is rejected, as is any delta other than ±1.
            if ((direction != -1 && direction != 1) || target < 0 || target >= player.getMediaItemCount()) throw new Exception("Urutan tidak valid.");
            player.moveMediaItem(index, target);
          } else throw new Exception("Aksi antrean tidak valid.");
        }
        emit();
        call.resolve(queueSnapshot().put("added", added));
      } catch (Exception error) { call.reject(error.getMessage()); }
    });
  }

  @PluginMethod
  public void play(PluginCall call) {
    main.post(() -> {
      try {
        if (player == null) throw new Exception("Pemutar sedang disiapkan. Coba lagi.");
        ArrayList<MediaItem> items = mediaItems(call.getArray("items"));
        int index = call.getInt("index", 0);
        if (index < 0 || index >= items.size()) throw new Exception("Antrean tidak valid.");
        SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
        String episodeId = items.get(index).mediaId;
        Double requested = call.getDouble("positionSeconds");
        long position = ResumePosition.choose(preferences.getLong(episodeId, 0),
          preferences.getLong(episodeId + ":duration", 0), requested);
        player.setShuffleModeEnabled(false);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setMediaItems(items, index, position);
        player.prepare();
        player.play();
        call.resolve();
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void control(PluginCall call) {
    main.post(() -> {
      try {
        if (player == null) throw new Exception("Pemutar belum siap.");
        String command = call.getString("command", "");
        switch (command) {
          case "toggle":
            if (player.isPlaying()) player.pause();
            else {
              // An ended player would otherwise stay at the end, so it seeks back to 0. prepare
              // also recovers the idle state before play.
              if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
              player.prepare();
              player.play();
            }
            break;
          case "next": player.seekToNextMediaItem(); break;
          case "previous": player.seekToPreviousMediaItem(); break;
          case "pause": player.pause(); break;
          // Seconds become milliseconds with negatives clamped to 0; for example 12.345 becomes
          // 12345.
          case "seek": player.seekTo(Math.max(0, (long) (call.getDouble("seconds", 0.0) * 1000))); break;
          case "speed":
            float speed = call.getFloat("speed", 1f);
            // Only speeds from 0.75x to 2x are accepted.
            if (speed < 0.75f || speed > 2f) throw new Exception("Kecepatan tidak valid.");
            player.setPlaybackSpeed(speed);
            break;
          case "sleep":
            Bundle sleep = new Bundle();
            sleep.putInt("minutes", call.getInt("minutes", 0));
            // The sleep timer is handled by the session. The call resolves without waiting for the
            // command's result.
            player.sendCustomCommand(new SessionCommand("SLEEP", Bundle.EMPTY), sleep);
            break;
          case "queue":
            // The target item is found by workId and episodeId when an episodeId is given, and by
            // raw index otherwise. Either way it starts at its saved resume position, with no
            // requested position.
            int index = call.getString("episodeId") != null
              ? queueIndex(call.getString("workId", ""), call.getString("episodeId", ""))
              : call.getInt("index", -1);
            if (index < 0 || index >= player.getMediaItemCount()) throw new Exception("Antrean tidak valid.");
            String episodeId = player.getMediaItemAt(index).mediaId;
            SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
            long position = ResumePosition.choose(preferences.getLong(episodeId, 0),
              preferences.getLong(episodeId + ":duration", 0), null);
            player.seekTo(index, position);
            player.prepare();
            player.play();
            break;
          default: throw new Exception("Kontrol tidak dikenal.");
        }
        call.resolve(snapshot());
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void login(PluginCall call) {
    worker.execute(() -> {
      try {
        loginError = "";
        // PKCE verifier and challenge, plus a random state checked on the callback.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 random bytes encode to a 43-character URL-safe verifier without padding.
        String verifier = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // The same buffer is refilled with fresh random bytes, so the state value does not depend
        // on the verifier.
        new SecureRandom().nextBytes(bytes);
        StringBuilder state = new StringBuilder();
        // Each byte becomes two hex digits, giving a 64-character state.
        for (byte value : bytes) state.append(String.format("%02x", value));
        // The challenge is the URL-safe Base64 of the SHA-256 of the ASCII verifier, which the
        // token request later proves with the verifier itself.
        String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        SecureSession session = new SecureSession(getContext());
        session.put("verifier", verifier);
        session.put("state", state.toString());
        // The start time lets handleCallback reject callbacks that arrive more than five minutes
        // later.
        session.put("loginAt", String.valueOf(System.currentTimeMillis()));
        Uri uri = Uri.parse("https://app.example/api/mobile/authorize").buildUpon()
          .appendQueryParameter("client", "android-stable")
          .appendQueryParameter("challenge", challenge)
          .appendQueryParameter("state", state.toString())
          .build();
        main.post(() -> {
          try {
            // Launched on main; if no activity can handle the URI, the call is rejected with a
            // browser message.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
          } catch (Exception error) { call.reject("Browser tidak tersedia."); }
        });
      } catch (Exception error) {
        call.reject("Login belum dapat dimulai.");
      }
    });
  }

  @Override
  protected void handleOnNewIntent(Intent intent) { handleLink(intent); handleCallback(intent); }

  /**
   * Accepts only VIEW intents whose URI LinkPolicy maps to a non-empty path. The data is cleared
   * so the same intent is not handled again, and the event carries no payload: the web layer
   * fetches the path with consumeLink.
   */
  private void handleLink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
    String path = LinkPolicy.path(intent.getData().toString());
    if (path.isEmpty()) return;
    intent.setData(null);
    // Any open video is closed before the app moves to the linked content.
    if (videoDialog != null) videoDialog.close();
    pendingLink = path;
    notifyListeners("deepLink", new JSObject(), true);
  }

  @PluginMethod
  public void openLinkSettings(PluginCall call) {
    main.post(() -> {
      try {
        // API 31 and higher have an open-by-default screen for link handling; older versions fall
        // back to the app details screen.
        String action = Build.VERSION.SDK_INT >= 31
          ? Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
          : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        getActivity().startActivity(new Intent(action, Uri.parse("package:" + getContext().getPackageName())));
        call.resolve();
      } catch (Exception error) {
        call.reject("Pengaturan tautan belum bisa dibuka.");
      }
    });
  }

  @PluginMethod
  public void consumeLink(PluginCall call) {
    main.post(() -> {
      // Read-and-clear, so a second call returns an empty path until a new link arrives.
      String path = pendingLink;
      pendingLink = "";
      call.resolve(new JSObject().put("path", path));
    });
  }

  /**
   * Handles the login redirect that matches the custom scheme and auth host. It checks the stored
   * state, a 64-hex code and the five-minute window, then exchanges the code and verifier for a
   * token.
   */
  private void handleCallback(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !"ciplyplayapp".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return;
    intent.setData(null);
    worker.execute(() -> {
      SecureSession session = new SecureSession(getContext());
      try {
        String state = session.get("state");
        String verifier = session.get("verifier");
        String loginAt = session.get("loginAt");
        String returnedState = uri.getQueryParameter("state");
        String code = uri.getQueryParameter("code");
        if (state.isEmpty() || !state.equals(returnedState) || code == null) throw new Exception("Sesi login berakhir. Coba lagi.");
        // 300000 ms is five minutes since login started. A missing or unparsable start time also
        // ends in a rejection.
        if (!code.matches("[a-f0-9]{64}") || loginAt.isEmpty() || System.currentTimeMillis() - Long.parseLong(loginAt) > 300000) throw new Exception("Sesi login berakhir. Coba lagi.");
        // The one-time values are removed before the exchange, so the same callback cannot be
        // exchanged twice, and a failed exchange needs a fresh login.
        session.remove("state", "verifier", "loginAt");
        JSONObject result = PlayApi.request(getContext(), "/api/mobile/token", new JSONObject().put("code", code).put("verifier", verifier));
        String token = result.getString("accessToken");
        // Only a 64-character lowercase hex token is stored.
        if (!token.matches("[a-f0-9]{64}")) throw new Exception("Respons login tidak valid.");
        session.put("token", token);
        JSObject user = new JSObject(result.getJSONObject("user").toString());
        main.post(() -> notifyListeners("account", new JSObject().put("loggedIn", true).put("user", user), true));
      } catch (Exception error) {
        // The error goes both to the event and to the next state call.
        // It is set on the main thread, where state reads and clears it, so the event keeps it.
        main.post(() -> { loginError = error.getMessage(); notifyListeners("account", new JSObject().put("error", loginError), true); });
      }
    });
  }

  @PluginMethod
  public void logout(PluginCall call) {
    worker.execute(() -> {
      try { PlayApi.request(getContext(), "/api/mobile/logout", new JSONObject()); }
      catch (Exception ignored) {}
      finally {
        new SecureSession(getContext()).remove("token", "state", "verifier", "loginAt");
        main.post(() -> {
          if (videoDialog != null) videoDialog.close();
          if (player != null) { player.stop(); player.clearMediaItems(); }
          notifyListeners("account", new JSObject().put("loggedIn", false), true);
          call.resolve();
        });
      }
    });
  }

  @PluginMethod
  public void openWeb(PluginCall call) {
    String path = call.getString("path", "/");
    // Only the listed pages are allowed. The optional group also admits "/", while "/show" without
    // an id is rejected.
    if (!path.matches("/(?:show/[a-f0-9-]{36}|playlist/[a-f0-9-]{36}|koleksi|studio|privacy|terms)?")) { call.reject("Tautan tidak valid."); return; }
    main.post(() -> {
      // Audio is paused before the browser takes the foreground.
      if (player != null) player.pause();
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example" + path)));
      call.resolve();
    });
  }

  @PluginMethod
  public void share(PluginCall call) {
    String path = call.getString("path", "");
    // Only show, playlist or creator paths with a 36-character id can be shared.
    if (!path.matches("/(?:show|playlist|creator)/[a-f0-9-]{36}")) { call.reject("Tautan tidak valid."); return; }
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://app.example" + path);
    main.post(() -> { getActivity().startActivity(Intent.createChooser(share, "Bagikan Aplikasi")); call.resolve(); });
  }

  @Override
  protected void handleOnDestroy() {
    if (videoDialog != null) videoDialog.close();
    main.removeCallbacksAndMessages(null);
    if (future != null) MediaController.releaseFuture(future);
    worker.shutdown();
  }
}
