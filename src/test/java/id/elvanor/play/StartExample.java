/*
 * Launches MainActivity under Robolectric from a view intent for a show address, then drives
 * PlayNative through WebLayer and prints every call's outcome and every event. The calls run in
 * order: state and link handling, a three-item play queue advanced three times, then history. Last
 * come the calls that hand off to other activities.
 */
package id.elvanor.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launched by an app link, with the web layer's calls and events printed. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Set before WebLayer is built, so events sent while its constructor idles the looper are
        // printed too.
        WebLayer.verbose = true;
        WebLayer web = new WebLayer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/show/" + PlayNativePluginTest.id(7))));
        System.out.println("MainActivity started with PlayNative loaded; backend stand-in at " + PlayApi.ORIGIN);
        web.call("state", "{}");
        web.call("consumeLink", "{}");
        // consumeLink runs twice in a row so the output shows what a second consume gives after
        // the first has taken the link.
        web.call("consumeLink", "{}");
        web.call("play", "{index: 1, items: " + PlayNativePluginTest.queue(1, 2, 3) + "}");
        PlayNativePluginTest.advance(3);
        web.call("history", "{}");
        // Each entry is a method name and its JSON argument, split at the first space; "share
        // {path: ...}" becomes method share with argument {path: ...}.
        for (String call : new String[] {"openWeb {path: '/koleksi'}", "openWeb {path: '/admin'}", "share {path: '/show/" + PlayNativePluginTest.id(7) + "'}", "openLinkSettings {}"}) {
            web.call(call.substring(0, call.indexOf(' ')), call.substring(call.indexOf(' ') + 1));
            // Takes the next activity the app asked to start, if any, so each call's hand-off is
            // printed with its action, data and extras.
            Intent started = shadowOf(web.activity).getNextStartedActivity();
            System.out.println(started == null ? "started nothing" : "started " + started.getAction() + " " + started.getDataString() + " " + started.getExtras());
        }
    }
}
