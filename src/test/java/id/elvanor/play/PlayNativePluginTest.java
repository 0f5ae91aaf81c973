/*
 * Drives the native plugin end to end under Robolectric: each test builds a WebLayer, calls plugin
 * methods with relaxed JSON strings, and checks the results, the emitted events and the intents
 * started. Time moves by idling the main looper, which fires posted ticks and timers, while work
 * on background threads is waited for by polling or await. Helpers build 36-character ids and
 * queues, find the video dialog's WebView and post messages as if its page sent them. Signed-in
 * tests go through authorize and handIn, so they rely on the server that WebLayer talks to.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PlayNativePluginTest {
    /**
     * Shared work id for every episode built by episode(); it differs from the work id in
     * OPEN_VIDEO.
     */
    static final String WORK = "0b7d8f2e-3c41-4a5e-9f60-000000000000";
    // The one video in the backend stand-in's catalog.json.
    static final String OPEN_VIDEO = "{workId: '0b7d8f2e-3c41-4a5e-9f60-1d2c3b4a5e6f', episodeId: '5e6f7a8b-9c0d-4e1f-8a2b-3c4d5e6f7a8b', positionSeconds: 12.5}";
    /**
     * The episodeId inside OPEN_VIDEO, used to check what the page receives and what videoClosed
     * carries.
     */
    static final String VIDEO = "5e6f7a8b-9c0d-4e1f-8a2b-3c4d5e6f7a8b";

    static String id(int number) {
        // id(7) gives 00000000-0000-4000-8000-000000000007; padding to 12 digits keeps the id at
        // 36 characters, as the link and reference checks require.
        return String.format("00000000-0000-4000-8000-%012d", number);
    }

    static String episode(int number) {
        // Relaxed JSON with single quotes and bare keys; assetId "a" plus the number keeps every
        // episode's queue key distinct.
        return "{id: '" + id(number) + "', workId: '" + WORK + "', assetId: 'a" + number + "', title: 'Episode " + number + "'}";
    }

    static String queue(int... numbers) {
        StringBuilder items = new StringBuilder();
        // A comma goes before every item but the first, so queue(1, 2) gives two objects in
        // brackets and queue() gives "[]".
        for (int number : numbers) items.append(items.length() == 0 ? "" : ",").append(episode(number));
        return "[" + items + "]";
    }

    static WebLayer start() throws Exception {
        // A launch intent with no data, unlike the VIEW intents the link and sign-in tests use.
        return new WebLayer(new Intent(Intent.ACTION_MAIN));
    }

    static void advance(int seconds) {
        // Runs main-looper tasks that fall due within the span and moves the clock, so one-second
        // ticks and the sleep timer fire as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startConnectsAndReportsPlaybackEverySecond() throws Exception {
        WebLayer web = start();
        // Counted first because playback events may already exist from start-up.
        int before = web.events.get("playback").size();
        advance(3);
        // The test expects exactly one playback event per second: three more after three seconds.
        assertEquals(before + 3, web.events.get("playback").size());
        assertTrue(web.last("playback").getBoolean("ready"));
    }

    @Test
    public void stateReportsLoginErrorOnce() throws Exception {
        // A sign-in callback whose state matches no sign-in that was started.
        WebLayer web = new WebLayer(new Intent(Intent.ACTION_VIEW, Uri.parse("ciplyplayapp://auth?code=00&state=unknown")));
        // The callback's outcome arrives as an account event, so the test waits for it before
        // reading state.
        WebLayer.await(() -> !web.events.get("account").isEmpty());
        JSObject state = web.call("state", "{}");
        assertTrue(state.getBoolean("ready"));
        assertFalse(state.getBoolean("loggedIn"));
        assertEquals("Sesi login berakhir. Coba lagi.", state.getString("loginError"));
        // The login error is handed out once; the next state read shows it cleared.
        assertEquals("", web.call("state", "{}").getString("loginError"));
    }

    static WebLayer signedIn() throws Exception {
        WebLayer web = start();
        // authorize yields the callback Uri and handIn delivers it, which leaves a token stored in
        // SecureSession.
        web.handIn(web.authorize());
        return web;
    }

    static JSONObject history(WebLayer web) throws Exception {
        // Tests using this expect the played episode to be the first history item.
        return web.call("history", "{}").getJSONArray("items").getJSONObject(0);
    }

    /** Progress goes out on the service's worker, so the library is read until it shows the text. */
    static boolean libraryShows(WebLayer web, String text) throws Exception {
        // Up to 100 tries 20 ms apart, about two seconds, before it gives up and returns false.
        for (int tries = 0; tries < 100; tries += 1) {
            if (web.call("request", "{path: '/api/library'}").toString().contains(text)) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static WebView page() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The WebView is the first child of the first child of the dialog's content frame; a
        // change to the dialog's layout breaks this cast.
        return (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static boolean post(String message, String origin, boolean mainFrame) {
        // Posts to the ElvanorVideo channel with the given origin and frame; the tests assert true
        // for the page's own origin and false for a foreign one.
        return WebViewCompat.postFromPage(page(), "ElvanorVideo", message, origin, mainFrame);
    }

    @Test
    public void deepLinkIsHandedOutOnce() throws Exception {
        WebLayer web = new WebLayer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/show/" + id(7))));
        // One deepLink event for the launching link.
        assertEquals(1, web.events.get("deepLink").size());
        assertEquals("/show/" + id(7), web.call("consumeLink", "{}").getString("path"));
        // The path is handed out once; a second consume returns "".
        assertEquals("", web.call("consumeLink", "{}").getString("path"));
        // A link arriving while the activity runs raises a second event and replaces the pending
        // path.
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/playlist/" + id(8))));
        assertEquals(2, web.events.get("deepLink").size());
        assertEquals("/playlist/" + id(8), web.call("consumeLink", "{}").getString("path"));
    }

    @Test
    public void openWebShareAndLinkSettingsStartTheirIntents() throws Exception {
        WebLayer web = start();
        web.call("openWeb", "{path: '/koleksi'}");
        Intent view = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/koleksi", view.getDataString());
        // A path with a dot segment is refused instead of opened.
        assertEquals("Tautan tidak valid.", web.call("openWeb", "{path: '/koleksi/../admin'}").getString("rejected"));
        web.call("share", "{path: '/creator/" + id(9) + "'}");
        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share opens a chooser whose wrapped intent carries the full app link as its text.
        assertEquals("https://app.example/creator/" + id(9), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        web.call("openLinkSettings", "{}");
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, settings.getAction());
        // The settings intent targets this app's package.
        assertEquals("package:id.elvanor.play", settings.getDataString());
    }

    @Test
    public void playStartsAtIndexAndResumes() throws Exception {
        WebLayer web = start();
        // Index 1 of three items starts at the second, id(2).
        web.call("play", "{index: 1, items: " + queue(1, 2, 3) + "}");
        JSObject state = web.call("state", "{}");
        assertEquals(id(2), state.getString("episodeId"));
        assertTrue(state.getBoolean("playing"));
        advance(5);
        // Five seconds of play, then a pause, which leaves 5 seconds saved.
        web.call("control", "{command: 'pause'}");
        web.call("queueChange", "{action: 'shuffle', enabled: true}");
        web.call("queueChange", "{action: 'repeat', mode: 'one'}");
        // Playing the same queue again resets shuffle and repeat to off, and with no
        // positionSeconds it resumes from the saved 5 seconds.
        web.call("play", "{index: 1, items: " + queue(1, 2, 3) + "}");
        state = web.call("state", "{}");
        assertEquals(5.0, state.getDouble("position"), 0);
        assertFalse(state.getBoolean("shuffle"));
        assertEquals("off", state.getString("repeat"));
        // A requested start wins over the saved position, as in ResumePosition.choose.
        web.call("play", "{index: 1, positionSeconds: 12, items: " + queue(1, 2, 3) + "}");
        assertEquals(12.0, web.call("state", "{}").getDouble("position"), 0);
    }

    @Test
    public void playRefusesBadQueues() throws Exception {
        WebLayer web = start();
        // Index 3 is past the end of three items; an empty list and a repeated episode are refused
        // too.
        assertEquals("Antrean tidak valid.", web.call("play", "{index: 3, items: " + queue(1, 2, 3) + "}").getString("rejected"));
        assertEquals("Antrean tidak valid.", web.call("play", "{items: []}").getString("rejected"));
        assertEquals("Episode ganda dalam antrean.", web.call("play", "{items: " + queue(1, 1) + "}").getString("rejected"));
    }

    @Test
    public void controlMovesThePlayer() throws Exception {
        WebLayer web = start();
        web.call("play", "{items: " + queue(1, 2, 3) + "}");
        assertEquals(1, web.call("control", "{command: 'next'}").getInt("index"));
        assertEquals(0, web.call("control", "{command: 'previous'}").getInt("index"));
        assertFalse(web.call("control", "{command: 'toggle'}").getBoolean("playing"));
        assertTrue(web.call("control", "{command: 'toggle'}").getBoolean("playing"));
        assertFalse(web.call("control", "{command: 'pause'}").getBoolean("playing"));
        // Seeking returns the new position at once.
        assertEquals(42.5, web.call("control", "{command: 'seek', seconds: 42.5}").getDouble("position"), 0);
        web.call("control", "{command: 'speed', speed: 1.5}");
        // 1.5 is accepted and 3 is refused.
        assertEquals("Kecepatan tidak valid.", web.call("control", "{command: 'speed', speed: 3}").getString("rejected"));
        web.call("control", "{command: 'toggle'}");
        advance(2);
        // From 42.5 s, two clock seconds at speed 1.5 add 3 s: 42.5 + 2 × 1.5 = 45.5.
        assertEquals(45.5, web.call("state", "{}").getDouble("position"), 0);
        web.call("control", "{command: 'sleep', minutes: 1}");
        // A 1-minute timer is 60 seconds; after 59 audio still plays, and the 60th second pauses
        // it.
        advance(59);
        assertTrue(web.call("state", "{}").getBoolean("playing"));
        advance(1);
        assertFalse(web.call("state", "{}").getBoolean("playing"));
        // The queue command jumps to the entry matching work and episode; id(3) is at index 2.
        assertEquals(2, web.call("control", "{command: 'queue', workId: '" + WORK + "', episodeId: '" + id(3) + "'}").getInt("index"));
        // Any unknown command is refused with the control message.
        assertEquals("Kontrol tidak dikenal.", web.call("control", "{command: 'rewind'}").getString("rejected"));
    }

    @Test
    public void queueChangeKeepsItsRules() throws Exception {
        WebLayer web = start();
        web.call("play", "{items: " + queue(1, 2, 3) + "}");
        // id(1) is already queued, so only id(4) is added, giving four items.
        JSObject appended = web.call("queueChange", "{action: 'append', items: " + queue(1, 4) + "}");
        assertEquals(1, appended.getInt("added"));
        assertEquals(4, appended.getJSONArray("items").length());
        // A delta of -1 moves id(4) from index 3 to index 2.
        JSObject moved = web.call("queueChange", "{action: 'move', delta: -1, workId: '" + WORK + "', episodeId: '" + id(4) + "'}");
        assertEquals(id(4), moved.getJSONArray("items").getJSONObject(2).getString("episodeId"));
        // A move of two places is refused.
        assertEquals("Urutan tidak valid.", web.call("queueChange", "{action: 'move', delta: 2, workId: '" + WORK + "', episodeId: '" + id(2) + "'}").getString("rejected"));
        // The current episode, id(1), cannot be removed.
        assertEquals("Episode yang dipilih tetap dipertahankan.", web.call("queueChange", "{action: 'remove', workId: '" + WORK + "', episodeId: '" + id(1) + "'}").getString("rejected"));
        assertEquals(3, web.call("queueChange", "{action: 'remove', workId: '" + WORK + "', episodeId: '" + id(2) + "'}").getJSONArray("items").length());
        assertTrue(web.call("queueChange", "{action: 'shuffle', enabled: true}").getBoolean("shuffle"));
        assertEquals("all", web.call("queueChange", "{action: 'repeat', mode: 'all'}").getString("repeat"));
        // Clearing keeps only the current episode, which the next lines check.
        web.call("queueChange", "{action: 'clear'}");
        JSObject queue = web.call("queue", "{}");
        assertEquals(1, queue.getJSONArray("items").length());
        assertEquals(id(1), queue.getJSONArray("items").getJSONObject(0).getString("episodeId"));
    }

    @Test
    public void historyListsWhatPlayed() throws Exception {
        WebLayer web = start();
        web.call("play", "{items: " + queue(1) + "}");
        advance(3);
        // The pause stops the tick chain and saves the 3 seconds played.
        web.call("control", "{command: 'pause'}");
        JSONObject item = history(web);
        assertEquals(id(1), item.getString("episodeId"));
        assertEquals(WORK, item.getString("workId"));
        // Three seconds of play are recorded as 3.0 with the episode's work id.
        assertEquals(3.0, item.getDouble("seconds"), 0);
    }

    @Test
    public void removeHistoryClearsDeviceAndAccount() throws Exception {
        WebLayer web = signedIn();
        web.call("play", "{items: " + queue(5) + "}");
        advance(2);
        // The pause forces a report, so the library should show id(5) without waiting out the
        // report interval.
        web.call("control", "{command: 'pause'}");
        assertTrue(libraryShows(web, id(5)));
        // With account set, the removal clears the device history and the account library.
        assertFalse(web.call("removeHistory", "{account: true, episodeId: '" + id(5) + "'}").has("rejected"));
        assertEquals(0, web.call("history", "{}").getJSONArray("items").length());
        assertFalse(web.call("request", "{path: '/api/library'}").toString().contains(id(5)));
        web.call("logout", "{}");
        // After logout the account part of the removal fails, and the call comes back rejected.
        assertEquals("Riwayat belum dihapus. Periksa koneksi lalu coba lagi.", web.call("removeHistory", "{account: true, episodeId: '" + id(5) + "'}").getString("rejected"));
    }

    @Test
    public void requestPassesCodesAndExpiresTheSession() throws Exception {
        WebLayer web = signedIn();
        assertEquals("Pendengar", web.call("request", "{path: '/api/mobile/account'}").getJSONObject("user").getString("name"));
        // A path with a query string is refused before any request, reported under NETWORK_ERROR.
        JSObject refused = web.call("request", "{path: '/api/catalog?x=1'}");
        assertEquals("Permintaan tidak diizinkan.", refused.getString("rejected"));
        assertEquals("NETWORK_ERROR", refused.getString("code"));
        // After the restart the stored token is no longer accepted, so requests answer
        // SESSION_EXPIRED.
        WebLayer.restartServer();
        // Only the account endpoint's expiry clears the token.
        assertEquals("SESSION_EXPIRED", web.call("request", "{path: '/api/library'}").getString("code"));
        assertTrue(web.call("state", "{}").getBoolean("loggedIn"));
        assertEquals("SESSION_EXPIRED", web.call("request", "{path: '/api/mobile/account'}").getString("code"));
        assertFalse(web.call("state", "{}").getBoolean("loggedIn"));
    }

    @Test
    public void signInCallbackExchangesTheCodeOnce() throws Exception {
        WebLayer web = start();
        Uri callback = web.authorize();
        JSObject account = web.handIn(callback);
        assertTrue(account.getBoolean("loggedIn"));
        assertEquals("Pendengar", account.getJSONObject("user").getString("name"));
        assertTrue(web.call("state", "{}").getBoolean("loggedIn"));
        // The same callback a second time is refused, so a code can be exchanged only once.
        assertEquals("Sesi login berakhir. Coba lagi.", web.handIn(callback).getString("error"));
    }

    @Test
    public void logoutRevokesTheTokenAndStopsThePlayer() throws Exception {
        WebLayer web = signedIn();
        // The token is kept so it can be put back after logout.
        String token = new SecureSession(web.activity).get("token");
        web.call("play", "{items: " + queue(1) + "}");
        web.call("logout", "{}");
        assertFalse(web.last("account").getBoolean("loggedIn"));
        JSObject state = web.call("state", "{}");
        assertFalse(state.getBoolean("loggedIn"));
        // Logout also empties the player's queue.
        assertEquals(0, state.getInt("count"));
        new SecureSession(web.activity).put("token", token);
        // The old token restored by hand is refused, so logout revoked it on the server and did
        // not just forget it.
        assertEquals("SESSION_EXPIRED", web.call("request", "{path: '/api/mobile/account'}").getString("code"));
    }

    @Test
    public void openVideoPlaysThePageAndKeepsItsProgress() throws Exception {
        WebLayer web = signedIn();
        assertFalse(web.call("openVideo", OPEN_VIDEO).has("rejected"));
        String origin = VideoPolicy.origin("id.elvanor.play");
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page()).getLastLoadDataWithBaseURL();
        // The page is loaded with the app's own origin plus "/" as base URL, which is the origin
        // its messages must carry.
        assertEquals(origin + "/", loaded.baseUrl);
        // The inline data carries the episode id and the requested start of 12.5 seconds.
        assertTrue(loaded.data.contains("\"episodeId\":\"" + VIDEO + "\"") && loaded.data.contains("\"start\":12.5"));
        assertTrue(post("{\"type\":\"progress\",\"seconds\":30.5,\"duration\":600,\"playing\":true}", origin, true));
        // A trusted progress message is saved on the device first.
        assertEquals(30.5, history(web).getDouble("seconds"), 0);
        // The report reaches the account on a worker, so the library is polled.
        assertTrue(libraryShows(web, "30.5"));
        web.controller.pause();
        // Pausing the activity asks the page to pause its video through the global hook, if the
        // page defines it.
        assertEquals("window.elvanorPauseVideo && window.elvanorPauseVideo()", shadowOf(page()).getLastEvaluatedJavascript());
        web.controller.resume();
        post("{\"type\":\"close\"}", origin, true);
        // The close message dismisses the dialog off the test thread, so the test waits for it.
        WebLayer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        advance(1);
        // One idle second lets the videoClosed event go out, exactly once.
        assertEquals(1, web.events.get("videoClosed").size());
        assertEquals(VIDEO, web.last("videoClosed").getString("episodeId"));
    }

    @Test
    public void openVideoRefusesAndDropsUntrustedMessages() throws Exception {
        WebLayer web = start();
        // A work id that is not a 36-character reference is refused before any lookup.
        assertEquals("Referensi video tidak valid.", web.call("openVideo", "{workId: 'x', episodeId: '" + VIDEO + "'}").getString("rejected"));
        // Well-formed ids that name no known video are refused.
        assertEquals("Video tidak ditemukan.", web.call("openVideo", "{workId: '" + id(1) + "', episodeId: '" + id(2) + "'}").getString("rejected"));
        AtomicReference<JSObject> first = web.send("openVideo", OPEN_VIDEO);
        // A second open while the first is still loading is refused.
        assertEquals("Video sedang disiapkan.", web.call("openVideo", OPEN_VIDEO).getString("rejected"));
        WebLayer.await(() -> first.get() != null);
        String origin = VideoPolicy.origin("id.elvanor.play");
        String progress = "{\"type\":\"progress\",\"seconds\":40}";
        // A foreign origin is refused at delivery.
        assertFalse(post(progress, "https://evil.example", true));
        post(progress, origin, false);
        // Each of the three messages is dropped: foreign origin, embedded frame, and one padded
        // with over 4096 extra characters.
        post(progress.replace("}", ",\"pad\":\"" + "x".repeat(4096) + "\"}"), origin, true);
        // None of the dropped messages left any history.
        assertEquals(0, web.call("history", "{}").getJSONArray("items").length());
    }

    @Test
    public void videoProgressStaysOnTheDeviceWhenTheAccountChanged() throws Exception {
        WebLayer web = signedIn();
        web.call("openVideo", OPEN_VIDEO);
        // Signing in again while the video is open changes the stored token, and with it the
        // account the page was opened for.
        web.handIn(web.authorize());
        post("{\"type\":\"progress\",\"seconds\":41.25,\"force\":true}", VideoPolicy.origin("id.elvanor.play"), true);
        // The progress is still kept on the device.
        assertEquals(41.25, history(web).getDouble("seconds"), 0);
        // The service's worker runs in order, so once this removal answers the report has been tried.
        web.call("removeHistory", "{account: true, episodeId: '" + id(6) + "'}");
        // The report for the earlier account did not reach the current account's library.
        assertFalse(web.call("request", "{path: '/api/library'}").toString().contains("41.25"));
    }
}
