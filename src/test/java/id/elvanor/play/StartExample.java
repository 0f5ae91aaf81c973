package id.elvanor.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity under Robolectric, with the web layer's calls and events printed. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        WebLayer.verbose = true;
        WebLayer web = new WebLayer(new Intent(Intent.ACTION_MAIN));
        System.out.println("MainActivity started with PlayNative loaded; backend stand-in at " + PlayApi.ORIGIN);
        web.call("state", "{}");
        web.call("play", "{index: 1, items: [" + PlayNativePluginTest.episode(1) + "," + PlayNativePluginTest.episode(2) + "]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        web.call("history", "{}");
    }
}
