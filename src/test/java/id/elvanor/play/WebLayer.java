/*
 * Test harness that launches MainActivity under Robolectric and subscribes to four PlayNative
 * events through the Capacitor bridge. It turns the bridge's callback-based plugin calls into
 * blocking ones by idling the main looper until a result arrives. All instances share one
 * BackendServer, whose origin is put into the elvanor.origin property. authorize and handIn
 * together play the browser's part of sign-in and must run in that order. authorize follows login
 * to the authorize address without redirects. handIn delivers the resulting callback as a new
 * intent and waits for an account event.
 */
package id.elvanor.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import example.backend.BackendServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The web layer's part: starts MainActivity against the backend stand-in, calls PlayNative through
 * the bridge and keeps the events it sends.
 */
final class WebLayer {
    static boolean verbose = false;
    /**
     * Started when the class is first used; restartServer later replaces it on the same port.
     */
    static BackendServer server = start(0);

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * One list per event name, filled by the bridge listeners; copy-on-write lists let tests read
     * them while listeners add.
     */
    final Map<String, List<JSObject>> events = new ConcurrentHashMap<>();

    /** PlayApi.ORIGIN is read once, so a restarted server keeps the port. */
    static BackendServer start(int port) {
        try {
            BackendServer started = new BackendServer(port);
            System.setProperty("elvanor.origin", started.origin());
            return started;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static void restartServer() {
        // Stopped first so the port is free before a new server binds it.
        server.stop();
        // Reads the port back from the old origin, so an origin ending in :41234 gives 41234 and
        // the origin property stays the same.
        server = start(Uri.parse(server.origin()).getPort());
    }

    WebLayer(Intent launch) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        for (String event : new String[] {"playback", "deepLink", "account", "videoClosed"}) {
            events.put(event, new CopyOnWriteArrayList<>());
            // Each listener appends to its own event's list, registered before the looper idles so
            // no later event is missed.
            activity.getBridge().addListener("PlayNative", event, data -> {
                if (verbose) System.out.println("event " + event + " " + data);
                events.get(event).add(data);
            });
        }
        // The first report went out before these listeners; the next comes a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Starts the call without waiting; the reference stays null until the bridge invokes the
     * callback, which call() waits for.
     */
    AtomicReference<JSObject> send(String method, String json) throws Exception {
        AtomicReference<JSObject> result = new AtomicReference<>();
        activity.getBridge().call("PlayNative", method, new JSObject(json), (resolved, data) -> {
            if (verbose) System.out.println(method + " " + json + (resolved ? " resolved " : " rejected ") + data);
            // A rejection becomes an object holding the message under rejected plus the code, so
            // callers always get one shape.
            result.set(resolved ? data : new JSObject().put("rejected", data.optString("message")).put("code", data.opt("code")));
        });
        return result;
    }

    /** Resolved data, or {rejected: message, code}. */
    JSObject call(String method, String json) throws Exception {
        AtomicReference<JSObject> result = send(method, json);
        await(() -> result.get() != null);
        return result.get();
    }

    JSObject last(String event) {
        List<JSObject> sent = events.get(event);
        // Throws for a name outside the four events (its list is null) or when none has arrived
        // yet (the list is empty).
        return sent.get(sent.size() - 1);
    }

    /** The browser's part of sign-in: fetch the authorize address and hand its callback to the app. */
    Uri authorize() throws Exception {
        call("login", "{}");
        // Expects login to have started a browser activity; its data is the authorize address,
        // whose path and query are replayed against PlayApi.ORIGIN.
        Uri browser = shadowOf(activity).getNextStartedActivity().getData();
        HttpURLConnection connection = (HttpURLConnection) new URL(PlayApi.ORIGIN + browser.getPath() + "?" + browser.getEncodedQuery()).openConnection();
        // Redirects are not followed, so the Location header, the app's callback address, can be
        // read instead of fetched.
        connection.setInstanceFollowRedirects(false);
        return Uri.parse(connection.getHeaderField("Location"));
    }

    JSObject handIn(Uri callback) throws Exception {
        // Counted before the intent goes in, so an account event sent during newIntent still
        // counts as new.
        int before = events.get("account").size();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        await(() -> events.get("account").size() > before);
        return last("account");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit, checked after the condition, so a condition met on the last pass still
        // succeeds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Runs the main looper's pending tasks each pass; the short sleep between passes lets
            // work on other threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }
}
